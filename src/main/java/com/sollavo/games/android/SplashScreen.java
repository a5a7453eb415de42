/*
 * Shows a splash image while an AsyncTask downloads a banner, then opens MainActivity and finishes
 * itself. The banner bytes travel in the "Image" extra only when they are under 256000 bytes. A
 * failed or oversized download still opens MainActivity, which then uses its built-in background.
 */
package com.sollavo.games.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class SplashScreen extends Activity{
    private static int SPLASH_TIME_OUT = 3000;




    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        //set app background to be the splash screen
        getWindow().getDecorView().setBackgroundResource(R.drawable.splash_screen);

        // The splash stays until this download completes or fails; no timer ends it.
        new FetchDataTask().execute("http://cdn.gamesite.example/banner/app_bg.jpg");

    }

    public class FetchDataTask extends AsyncTask<String, Void, byte[]>{

        @Override
        protected byte[] doInBackground(String... strings){
            // Stays null on IOException, which onPostExecute treats as having no banner.
            byte[] byteRes = null;
            Log.i("==========FetchData","doInBackground");
            try {
                byteRes = UpdateManager.fetch(strings[0]);
            } catch (IOException e) {
                Log.w("==========FetchData", "banner not fetched from " + strings[0], e);
            }
            return byteRes;
        }

        @Override
        protected void onPostExecute(final byte[] result){
            super.onPostExecute(result);

            Intent toMain = new Intent(SplashScreen.this, MainActivity.class);

            if (result != null) {
                Log.i("==========FetchData", "onPostExecute, byte size " + result.length);
                // Matches the bound MainActivity checks, so a 300000-byte image is simply not
                // attached.
                if (result.length < 256000){
                    toMain.putExtra("Image", result);
                }
            }
            SplashScreen.this.startActivity(toMain);
            // Finishing removes the splash from the back stack, so back from MainActivity does not
            // return here.
            SplashScreen.this.finish();

        }

    }

}
