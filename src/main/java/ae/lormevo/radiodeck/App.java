/*
 * Holds the application context that Radio uses to open streams.
 */
package ae.lormevo.radiodeck;

import android.content.Context;

final class App
{
    static Context ctx;
}
