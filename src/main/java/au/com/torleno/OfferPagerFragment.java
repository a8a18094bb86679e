/*
 * Pager page that inflates an offer layout and wires the shared click listener to its background
 * image. When an image link is set, it also fills the title, logo and background through the API's
 * image loader.
 */
package au.com.torleno;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class OfferPagerFragment extends BasePagerFragment {

    public OfferPagerFragment()
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.offer_pager_item, container, false);

        View bgImg = v.findViewById(R.id.img_bg);
        bgImg.setOnClickListener(onClick);

        if (imageLink != null) {
            ((TextView) v.findViewById(R.id.txt_offer)).setText(imageLink.title);
            api.loadImage(v.findViewById(R.id.img_logo), imageLink.imageUrl);
            // The background URL exists only on BGImageLink, so imageLink must be one here or the
            // cast throws.
            api.loadImage(bgImg, ((QICAPI.HomeFeed.BGImageLink) imageLink).backgroundImageUrl);
        }

        return v;
    }
}
