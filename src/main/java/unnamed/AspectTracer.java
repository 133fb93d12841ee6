/*
 * Holds one shared tracer that writes each AspectJ join point it is given to both the Android
 * debug log and the Firebase crash log. The static block creates the instance when the class loads
 * and keeps any failure in initError. Callers such as SpeedTestResultFragment build a join point
 * from a static part and pass it to logCall or logCallWithArgs.
 */
package unnamed;

import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

public class AspectTracer {

    private static final String TAG = AspectTracer.class.getSimpleName();
    private static Throwable initError;
    public static AspectTracer INSTANCE = null;
    static {
        try {
            init();
        } catch (Throwable throwable) {
            initError = throwable;
        }
    }

    /**
     * When the instance was never created, this throws NoAspectBoundException with the stored init
     * failure as its cause, so callers never receive null.
     */
    public static AspectTracer getInstance() {
        if (INSTANCE == null) {
            throw new NoAspectBoundException("com.telvetor.oneconnect.AspectTest", initError);
        }
        else
        {
            return AspectTracer.INSTANCE;
        }
    }

    private static void init()
    {
        INSTANCE = new AspectTracer();
    }

    public void logCall(JoinPoint joinPoint)
    {
        String sLog =  joinPoint.toString();
        Log.d(TAG, sLog);

        // In the crash log, TAG and the description are joined with no separator, while the debug
        // log keeps TAG as a separate tag.
        FirebaseCrash.log(TAG + sLog);
    }

    // logs the join point and the view id of its first argument, if any
    public void logCallWithArgs(JoinPoint joinPoint)
    {
        String sLog =  joinPoint.toShortString();
        String sLogParam ="";
        Object[] obj = joinPoint.getArgs();
        if (obj.length != 0 )
        {
            // Splitting on the marker keeps the text after it: a first argument that prints as
            // "view app:id/ok" logs "ok", and one without the marker logs its whole string.
            String[] param_names = obj[0].toString().split("app:id/");
            if(param_names.length==1)
                sLogParam = param_names[0];
            else
                sLogParam = param_names[1];
        }
        Log.d(TAG, sLog + " " + sLogParam);

        FirebaseCrash.log(TAG + sLog + " " + sLogParam);
    }

    public void logExit(JoinPoint joinPoint)
    {
        String sLog =  joinPoint.toString();
        Log.d(TAG, sLog);

        FirebaseCrash.log(TAG + sLog);
    }
}
