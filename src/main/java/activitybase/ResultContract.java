/*
 * One activity-result request: it builds the Intent, parses a RESULT_OK reply, then receives the
 * outcome.
 */
package activitybase;

import android.content.Context;
import android.content.Intent;

public interface ResultContract<O> {
   Intent createIntent(Context context);
   
   O parseResult(int resultCode, Intent intent);
   
   void onResult(boolean success, O data);
   
}
