// Stand-in for Flutter's activity (Flutter is a host program that no registry here serves): its
// onCreate makes the engine and hands it to E, as the real activity configures its engine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.a_2;

public class d_2 extends Activity {
    private a_2 engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new a_2();
        // E does nothing here; Flutter's configureFlutterEngine registers the generated plug-ins
        // by default.
        E(engine);
    }

    /** Configures the engine; the app registers its channels here. */
    public void E(a_2 flutterEngine) {
    }

    public a_2 getFlutterEngine() {
        return engine;
    }
}
