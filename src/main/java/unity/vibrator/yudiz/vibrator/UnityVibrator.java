/*
 * Singleton around the system vibrator; SetContext must be called before HasVibrator or Vibrate,
 * which both use the service it looks up.
 */
package unity.vibrator.yudiz.vibrator;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class UnityVibrator {

    Context context;
    Vibrator vibrator;

    private static final UnityVibrator ourInstance = new UnityVibrator();

    public static UnityVibrator getInstance() {
        return ourInstance;
    }

    public void SetContext(Context activityContext) {
        context = activityContext;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public boolean HasVibrator()
    {
        if (vibrator.hasVibrator())
            return true;
        else
            return false;
    }

    /**
     * On API 26 and later amplitude feeds a one-shot effect and must be 1 to 255 or
     * VibrationEffect.DEFAULT_AMPLITUDE; older versions ignore it and only honour the duration.
     */
    public void Vibrate(int timeInMilliSec, int amplitude) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect vibrationEffect =
                    VibrationEffect.createOneShot(timeInMilliSec, amplitude);

            vibrator.vibrate(vibrationEffect);
        } else vibrator.vibrate(timeInMilliSec);  // This method was deprecated in API level 26
    }
}
