// Stand-in for androidx.databinding:viewbinding's ViewBinding (not served from Maven Central): the one interface the Balloon library's generated bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
