/*
 * Base pager fragment holding the API client, click listener and image link for subclasses.
 */
package au.com.torleno;

import android.support.v4.app.Fragment;
import android.view.View;

public class BasePagerFragment extends Fragment {
    QICAPI api;
    View.OnClickListener onClick;
    QICAPI.HomeFeed.ImageLink imageLink;
}
