// Stands in for the Ninetales engine: receives the result of an activity started by FXInterface.invoke.
package fox.ninetales;

import android.content.Intent;

@FunctionalInterface
public interface FXIntentListener {
    void onResult(int requestCode, int resultCode, Intent intent);
}
