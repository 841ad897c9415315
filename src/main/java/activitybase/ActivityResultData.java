/*
 * Carries one activity result: whether it came back RESULT_OK, plus its parsed payload.
 */
package activitybase;

public class ActivityResultData {
   public boolean success;
   public Object data;
   
}
