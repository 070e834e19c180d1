package apps.svenmobile.off;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Main menu and the app's start: shows the best score that GameActivity saves, and opens the game.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // GameActivity saves the best score in this file under "highscore".
        SharedPreferences shared = this.getSharedPreferences(
                "off", MODE_PRIVATE);
        TextView highscore = findViewById(R.id.highscore);
        highscore.setText(String.valueOf(shared.getInt("highscore", 0)));

        Button play = findViewById(R.id.playbtn);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, GameActivity.class);
                startActivity(intent);
            }
        });
    }
}
