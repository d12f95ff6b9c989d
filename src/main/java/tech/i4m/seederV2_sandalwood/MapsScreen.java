package tech.i4m.seederV2_sandalwood;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The maps-mode work screen. It holds no map logic yet: it opens, and Home closes it.
 */
public class MapsScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_screen);
        findViewById(R.id.msHomeBtn).setOnClickListener(v -> finish());
    }
}
