// Stand-in for com.crittercism.FeedbackActivity, the feedback screen of the Crittercism
// crash-report SDK. The crash-report service is not rebuilt: this screen shows a plain feedback
// form built in code, and Send only closes it. setUserName keeps the name the app reports
// (HCUtils.updateCrittercismUserName) so the form can show who is writing.
package com.crittercism;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FeedbackActivity extends Activity {

    private static String userName;

    public static void setUserName(String name) {
        userName = name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText("Feedback form");
        layout.addView(title);

        if (userName != null) {
            TextView from = new TextView(this);
            from.setText("From: " + userName);
            layout.addView(from);
        }

        EditText message = new EditText(this);
        message.setHint("Your feedback");
        message.setMinLines(4);
        layout.addView(message);

        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(send);

        setContentView(layout);
    }
}
