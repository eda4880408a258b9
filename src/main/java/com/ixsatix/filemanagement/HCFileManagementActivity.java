/*
 * Shows two pie charts of storage use, one for local media and one for the server quota, and opens
 * the storage list from either button. onCreate binds the views, draws the local chart at once and
 * gives the server chart a single placeholder segment, hidden while the progress bar is shown.
 * Each time the view is attached to the window, both charts are refreshed: the local one from
 * media sizes plus free card space, the server one from an asynchronous quota request whose
 * callbacks swap the progress bar back for the chart. updateSegmentsOnView turns a used/total pair
 * into segments and a status line for either chart.
 */
package com.ixsatix.filemanagement;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixsatix.HCActivityGroupTemplate;
import com.ixsatix.HCActivityTemplate;
import com.ixsatix.R;
import com.ixsatix.api.HCServerApi;
import com.ixsatix.utilities.HCMediaReader;
import com.ixsatix.utilities.HCSubscriptionLevel;
import com.ixsatix.utilities.HCUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class HCFileManagementActivity extends HCActivityTemplate {

    /**
     * Angle the used arc is centred on: each chart starts its first segment half of that arc
     * before this angle.
     */
    private static final int START_ANGLE = 270;

    private static final int COLOR_HUGE_FREE_SPACE = Color.rgb(127, 237, 191);
    private static final int COLOR_FREE_SPACE = Color.rgb(251, 198, 66);
    private static final int COLOR_USED_SPACE = Color.rgb(127, 191, 237);
    private static final int COLOR_OVER_FREE_SPACE = Color.rgb(250, 100, 100);
    private static final int COLOR_OVER_USED_SPACE = Color.rgb(127, 191, 237);

    private TextView mLocalSpaceTextView;
    private TextView mServerSpaceTextView;

    private Button mLocalManageButton;
    private Button mLocalServerButton;

    private PieView mLocalPieView;
    private PieView mServerPieView;

    private ProgressBar mServerProgressBar;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hc_file_management_activity);

        mLocalSpaceTextView = (TextView) findViewById(R.id.txt_file_management_local_space);
        mServerSpaceTextView = (TextView) findViewById(R.id.txt_file_management_server_space);

        mLocalManageButton = (Button) findViewById(R.id.btn_file_management_local);
        mLocalServerButton = (Button) findViewById(R.id.btn_file_management_server);

        mServerProgressBar = (ProgressBar) findViewById(R.id.pb_file_management_server);
        mServerProgressBar.setVisibility(View.GONE);

        LinearLayout localPieContainer = (LinearLayout) findViewById(R.id.lt_file_manager_local_chart);
        // Charts take the parent activity as context, since this activity runs inside an activity
        // group, the same parent onClick casts to HCActivityGroupTemplate.
        mLocalPieView = new PieView(getParent());
        updateLocalChart();
        localPieContainer.addView(mLocalPieView);

        LinearLayout serverPieContainer = (LinearLayout) findViewById(R.id.lt_file_manager_server_chart);
        mServerPieView = new PieView(getParent());
        mServerPieView.setVisibility(View.GONE);

        // Placeholder until the quota arrives: a full circle in the free-space colour, which stays
        // in place if the request fails or returns null.
        ArrayList<PieSegment> segments = new ArrayList<PieSegment>(1);
        segments.add(new PieSegment(0, 360, COLOR_FREE_SPACE));
        mServerPieView.setSegments(segments);

        serverPieContainer.addView(mServerPieView);

        mLocalManageButton.setOnClickListener(this);
        mLocalServerButton.setOnClickListener(this);

    }

    /**
     * Busy space counts only video and image sizes, so the local total is media plus free card
     * space rather than the whole card.
     */
    private void updateLocalChart() {
        long busyLocal = HCMediaReader.getVideosSummarySize(getParent()) + HCMediaReader.getImagesSummarySize(getParent());
        long availableLocal = HCUtils.getAvailableSDCardSpace();
        long totalLocal = busyLocal + availableLocal;

        updateSegmentsOnView(mLocalPieView, mLocalSpaceTextView, busyLocal, totalLocal);
    }

    @Override
    public void onAttachedToWindow() {
        // The server request first hides the server chart behind the progress bar; the callback
        // brings it back once the quota is known or the request ends.
        checkServerStorage();
        updateLocalChart();

        super.onAttachedToWindow();
    }

    /**
     * Builds the chart for busy/total. If total is zero or less, a full free circle is drawn and
     * the text colour is left unchanged. Otherwise the used fraction becomes an angle and picks
     * the case. For example, busy 3 and total 4 give 0.75, so 270 degrees; that is under 288
     * (80%), so the free colour is the huge-free one, the start is 270 - 135 = 135, the used arc
     * spans 135 to 405 and the free arc covers the remaining 90.
     */
    private void updateSegmentsOnView(PieView pieView, TextView textView, long busy, long total) {
        ArrayList<PieSegment> segments = new ArrayList<PieSegment>(1);

        if (total > 0) {
            double used = ((double) busy) / ((double) total);
            // The cast truncates, so use below 1/360 of the total counts as 0 and is drawn as all
            // free.
            int usedAngle = (int) (360 * used);

            if (usedAngle <= 0) {
                segments.add(new PieSegment(0, 360, COLOR_FREE_SPACE));
                textView.setTextColor(Color.BLUE);
            } else if (usedAngle < 360) {
                int startAngle = START_ANGLE - usedAngle / 2;

                int freeColor;
                if (usedAngle < 288) {
                    freeColor = COLOR_HUGE_FREE_SPACE;
                } else if (usedAngle < 342) {
                    freeColor = COLOR_FREE_SPACE;
                } else {
                    freeColor = COLOR_OVER_FREE_SPACE;
                }

                segments.add(new PieSegment(startAngle, usedAngle, COLOR_USED_SPACE));
                segments.add(new PieSegment(startAngle + usedAngle, 360 - usedAngle, freeColor));

                textView.setTextColor(Color.BLUE);
            } else if (usedAngle == 360) {
                segments.add(new PieSegment(0, 360, COLOR_USED_SPACE));

                textView.setTextColor(Color.RED);
            } else if (usedAngle < 720) {
                textView.setTextColor(Color.RED);

                int startAngle = START_ANGLE - usedAngle / 2;

                segments.add(new PieSegment(startAngle, usedAngle - 360, COLOR_OVER_FREE_SPACE));
                segments.add(new PieSegment(startAngle + usedAngle - 360, 720 - usedAngle, COLOR_OVER_USED_SPACE));
            } else {
                textView.setTextColor(Color.RED);

                segments.add(new PieSegment(0, 360, COLOR_OVER_FREE_SPACE));
            }
        } else {
            segments.add(new PieSegment(0, 360, COLOR_FREE_SPACE));
        }

        // The text is written in every case, including a zero total, with both sizes formatted by
        // HCUtils.getSize.
        textView.setText(String.format(getParent().getString(R.string.format_size_of_size_is_being_used), HCUtils.getSize(busy), HCUtils.getSize(total)));
        pieView.setSegments(segments);
    }

    /**
     * Asks the server for its storage quota at the Diamond subscription level and redraws the
     * server chart from the reply.
     */
    private void checkServerStorage() {

        mServerProgressBar.setVisibility(View.VISIBLE);
        mServerPieView.setVisibility(View.GONE);

        HCServerApi.getInstance()
                .getStorageQuotaInformation(HCSubscriptionLevel.Diamond,
                        new HCServerApi.Listener() {
                            @Override
                            public void requestDidFinish(JSONObject response) {
                                Log.i("TEST", "getStorageQuotaInformation");
                                Log.i("TEST", response != null ? response.toString() : "response is null");
                                if (response == null) {
                                    mServerProgressBar.setVisibility(View.GONE);
                                    mServerPieView.setVisibility(View.VISIBLE);
                                    return;
                                }
                                // optLong yields 0 for a missing key, so a reply without "quota"
                                // gives a total of 0 and a full free circle.
                                long busyServer = response.optLong("total_size");
                                long totalServer = response.optLong("quota");

                                updateSegmentsOnView(mServerPieView, mServerSpaceTextView, busyServer, totalServer);

                                mServerProgressBar.setVisibility(View.GONE);
                                mServerPieView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void requestDidFail(Exception exception) {
                                mServerProgressBar.setVisibility(View.GONE);
                                mServerPieView.setVisibility(View.VISIBLE);
                            }
                        });
    }

    /**
     * Both buttons open the same list activity through the parent group under the key
     * "storageListActivity"; the server button also adds startFromCloud=true. The parent must be
     * an HCActivityGroupTemplate, or the cast throws.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getParent(), HCFileStorageListActivity.class);

        switch (v.getId()) {
            case R.id.btn_file_management_local:
                ((HCActivityGroupTemplate) getParent()).startActivity(intent, "storageListActivity");
                break;
            case R.id.btn_file_management_server:
                intent.putExtra("startFromCloud", true);
                ((HCActivityGroupTemplate) getParent()).startActivity(intent, "storageListActivity");
                break;

            default:
                break;
        }
    }

}
