/*
 * Shows a full-screen prompt with a caption, a text field and a cancel button, and hands back
 * whatever text is in the field once it stops changing. Captions and colors come from intent
 * extras read in onCreate. The field's text watcher starts and resets an idle timer, and when that
 * timer runs out, the text goes back as the result Intent's data Uri with RESULT_OK. The button
 * finishes with RESULT_CANCELED and no data.
 */
package com.cysavio.primum.integrations;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PAXBarcodeScannerActivity extends Activity {
    
    /**
     * Idle time in milliseconds before the text is returned. The timer counts in 100 ms steps, so
     * the wait is rounded up to a multiple of 100.
     */
    private final int SCANNER_DELAY = 1000;
    
    private String windowCaption;
    private String buttonCaption;
    private int windowColor;
    private int textColor;
    private int buttonBackgroundColor;
    private int buttonCaptionColor;
    
    private EditText scanData;
    
    /**
     * Reposts itself every 100 ms and shares timerCount with the text watcher.
     */
    private Runnable textTimer;
    /**
     * Null until the first text change and again after the result is set; the watcher reads null
     * as "no timer running yet".
     */
    private Handler handler;
    
    private int timerCount;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        windowCaption = intent.getStringExtra("window_caption");
        buttonCaption = intent.getStringExtra("button_caption");
        // OR-ing in 0xFF000000 forces full opacity, so callers can pass plain RGB: 0x336699
        // becomes 0xFF336699, and the default 0xFFFFFF becomes opaque white. Any alpha the caller
        // sent is overridden.
        windowColor = intent.getIntExtra("window_color", 0xFFFFFF) | 0xFF000000;
        textColor = intent.getIntExtra("text_color", 0) | 0xFF000000;
        buttonBackgroundColor = intent.getIntExtra("button_color", 0) | 0xFF000000;
        buttonCaptionColor = intent.getIntExtra("button_caption_color", 0xFFFFFF) | 0xFF000000;
        timerCount = 0;
        
        // Returns the scanned text once input has been idle for SCANNER_DELAY ms
        textTimer = new Runnable() {
          @Override
          public void run() {
              // The watcher zeroes the count on every change, so ten ticks in a row without typing
              // are needed. For example, if the text stops at time t, the tenth tick, near t+1000
              // ms, reaches 1000.
              timerCount += 100;
              if (timerCount >= SCANNER_DELAY) {
                  handler.removeCallbacks(this);
                  handler = null;
                  Intent resultData = new Intent();
                  // The text is carried as the data Uri, and the receiver reads it back with
                  // toString.
                  Uri uri = Uri.parse(scanData.getText().toString());
                  resultData.setData(uri);
                  setResult(Activity.RESULT_OK, resultData);
                  finish();
              }
              else {
                  handler.postDelayed(this, 100);
              }
          }
        };
        
        buildLayout();
    }
    
    private void buildLayout() {
        LinearLayout.LayoutParams layoutParams;
        
        LinearLayout mainLayout = new LinearLayout(getApplicationContext());
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(windowColor);
        
        // Second level container for horizontally centered children
        LinearLayout textLayout = new LinearLayout(getApplicationContext());
        // Height 0 with weight 1, here and on the button container, splits the screen into equal
        // top and bottom halves.
        textLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        
        TextView caption = new TextView(getApplicationContext());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 25, 0, 0);
        caption.setLayoutParams(layoutParams);
        caption.setGravity(Gravity.CENTER_HORIZONTAL);
        caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        caption.setText(windowCaption);
        caption.setTextColor(textColor);
        textLayout.addView(caption);
        
        scanData = new EditText(getApplicationContext());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(60, 20, 60, 0);
        scanData.setLayoutParams(layoutParams);
        scanData.setGravity(Gravity.CENTER_HORIZONTAL);
        scanData.setBackgroundColor(0xFFF0F0F0);
        scanData.setTextColor(0xFF000000);
        scanData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Cleared before the watcher is attached, so this does not start the timer.
        scanData.setText("");
        scanData.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Only the first change creates the handler and posts the timer; later changes
                // only reset the count, which postpones the result.
                if (handler == null) {
                    handler = new Handler();
                    handler.postDelayed(textTimer, 100);
                }
                timerCount = 0;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        
        textLayout.addView(scanData);
        mainLayout.addView(textLayout);

        // Second level container for horizontal center/bottom alignment children
        LinearLayout buttonLayout = new LinearLayout(getApplicationContext());
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        
        Button button = new Button(getApplicationContext());
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(60, 0, 60, 40);
        button.setLayoutParams(layoutParams);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setBackgroundColor(buttonBackgroundColor);
        button.setTextColor(buttonCaptionColor);
        button.setText(buttonCaption);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No data Intent is set, and a caller that checks for RESULT_OK ignores this
                // outcome.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        buttonLayout.addView(button);
        mainLayout.addView(buttonLayout);
        
        setContentView(mainLayout);
    }
}
