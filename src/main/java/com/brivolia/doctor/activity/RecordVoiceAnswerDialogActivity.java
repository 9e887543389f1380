/*
 * Runs a full-screen screen where a doctor records a spoken paid answer for a patient, listens to
 * it and sends it. After the microphone permission check, the click handler moves between three
 * panels: idle (step 1), recording (step 2) and review (step 3). A Timer counts seconds on its own
 * thread and posts them to MyHandler, which runs all UI work on the main thread. Stop, over-limit
 * and upload results arrive there as message codes 2 to 6. Sending uploads the file on a
 * background thread, then posts the returned URL with both account numbers and the duration; on
 * success the caller gets the list position back.
 */
package com.brivolia.doctor.activity;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.tencent.qcloud.timchat.utils.RecorderUtil;
import com.brivolia.doctor.refactor.core.activity.AbstractPortraitActivity;
import com.brivolia.doctor.refactor.permission.DialogWithGoSettingOnAnyDeniedMultiplePermissionsListener;
import com.brivolia.util.AudioRecorder2Mp3Util;
import com.brivolia.util.FileUploadUtil;
import com.brivolia.util.FileUtil;
import com.brivolia.util.UtilDate;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.DialogMsgOpt;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordVoiceAnswerDialogActivity extends AbstractPortraitActivity implements WebRequestUtils.CallBack<String> {
    /**
     * Index supplied by the caller and returned in the result intent on a successful send, so the
     * caller can tell which item was answered.
     */
    private int position;
    private MediaPlayer mediaPlayer;
    private LayoutInflater inflater;
    private Context context;
    private boolean isRecording = false;
    private AudioRecorder2Mp3Util util = null;
    /**
     * fileMp3Name holds the path of the last accepted take; it stays null after a too-short take
     * and is cleared by clearRecorder.
     */
    private String fileName, fileMp3Name;

    /**
     * Elapsed seconds, counted up by the timer thread while recording and then replaced in
     * stopRecord by the recorder's own interval; its final value is sent as the seconds parameter.
     */
    private long time = 0;
    private String timeStr;
    private String patientAccountNo,doctorAccountNo;
    private Timer downtimeTimer;

    /**
     * Carries timer ticks and upload results from worker threads back to the main thread, where
     * views may be touched.
     */
    private MyHandler handler;
    private boolean isPlay;
    private SharedPreferences sharedata;
    @ViewInject(id = R.id.tv_seconds)
    private TextView secondsTV;
    @ViewInject(id = R.id.tv_seconds2)
    private TextView seconds2TV;
    @ViewInject(id = R.id.rl_cancel_record, click = "click")
    private RelativeLayout cancelRL;
    @ViewInject(id = R.id.btn_record_send, click = "click")
    private Button sendBtn;
    @ViewInject(id = R.id.btn_record_again, click = "click")
    private Button reRecordBtn;
    @ViewInject(id = R.id.iv_bofang2, click = "click")
    private ImageView playBtn;
    @ViewInject(id = R.id.iv_pause, click = "click")
    private ImageView pauseBtn;
    @ViewInject(id = R.id.iv_luyin, click = "click")
    private ImageView startBtn;
    @ViewInject(id = R.id.tv_voice_answer_step1, click = "click")
    private RelativeLayout answerStep1;
    @ViewInject(id = R.id.tv_voice_answer_step2, click = "click")
    private RelativeLayout answerStep2;
    @ViewInject(id = R.id.tv_voice_answer_step3, click = "click")
    private RelativeLayout answerStep3;

    private int FLAG_CURRENT_RECORD = 0; // 0,默认未录制,1,正在录制,2,停止了录制;3，录制开始了，等会要停止
    private long MIN_RECORD = 15;// 单位是秒
    private long MAX_RECORD = 120;// 单位是秒
    /**
     * Does the actual capture: startRecording and stopRecording bracket each take, and getFilePath
     * gives the file that play and uploadFile use.
     */
    private RecorderUtil recorder = new RecorderUtil();
    private DialogMsgOpt dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_voice_answer_dialog);

        context = this;
        handler = new MyHandler(this);

        Window window = getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        inflater = LayoutInflater.from(this);

        sharedata = getSharedPreferences("data", MODE_PRIVATE);
        // Empty string when no login name is stored; it is sent unchanged in postRecord.
        doctorAccountNo = sharedata.getString("loginname", "");

        // Null when the caller passes no such extra.
        patientAccountNo = getIntent().getStringExtra("patientAccountNo");
        position = getIntent().getIntExtra("position", 0);

        // Recording does not wait on this check; only a denial leads to the explanation dialog.
        checkRecordPermission();
    }

    //权限校验
    private void checkRecordPermission(){
        // Requests only RECORD_AUDIO; on any denial the composite listener shows a dialog whose
        // confirm button opens this app's system settings page and then closes the screen.
        Dexter.withActivity(this)
            .withPermissions(permission.RECORD_AUDIO)
            .withListener(new CompositeMultiplePermissionsListener(
                    //麦克风权限校验
                    DialogWithGoSettingOnAnyDeniedMultiplePermissionsListener.Builder
                            .withContext(context)//传入上下文
                            .withTitle("缺少访问麦克风权限")//传入标题
                            .withMessage("需要通过麦克风录制声音")//传入文本内容
                            .withButtonText(android.R.string.ok)//确认文字
                            .withIcon(R.drawable.brivolia_logo)//传入icon资源
                            .withConfirmClickListener(new DialogWithGoSettingOnAnyDeniedMultiplePermissionsListener.OnConfirmClickListener() {
                                @Override
                                public void onConfirm() {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + context.getPackageName()));
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Settings opens in its own task because cancelAddAnswer
                                    // finishes this activity immediately afterwards.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                    cancelAddAnswer();
                                }
                            })
                            .build()))
            .check();
    }

    /**
     * Shared click target for every view bound with click = "click", dispatched by view id.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.rl_cancel_record: // 取消录音
                cancelAddAnswer();
                break;
            case R.id.btn_record_send: // 发送录音
                sendRecord();
                break;
            case R.id.btn_record_again: // 重新录制
                // Returns from the review panel to the recording panel and zeroes the shown time
                // before a new take starts.
                answerStep1.setVisibility(View.GONE);
                answerStep2.setVisibility(View.VISIBLE);
                answerStep3.setVisibility(View.GONE);
                secondsTV.setText("0.00");
                rerecording();
                break;
            case R.id.iv_luyin: // 开始录音
                answerStep1.setVisibility(View.GONE);
                answerStep2.setVisibility(View.VISIBLE);
                answerStep3.setVisibility(View.GONE);
                startRecord(true);
                break;
            case R.id.iv_pause: // 停止录音
                stopRecord(true);
                break;
            case R.id.iv_bofang2:
                // Toggles playback of the last accepted take; play decides whether to pause or
                // start.
                play(getApplication(),fileMp3Name);
        }
    }

    /**
     * The timer is cancelled and the recorder stopped before finishing, so no more ticks post to
     * the handler and the microphone is released when the screen closes.
     */
    private void cancelAddAnswer(){
        if(downtimeTimer!=null){
            downtimeTimer.cancel();
        }
        recorder.stopRecording();
        clearRecorder();
        finish();
    }

    // 返回键与取消录音相同
    @Override
    public void onBackPressed() {
        cancelAddAnswer();
    }

    private void sendRecord(){
        // First stage of sending; postRecord runs only after MyHandler receives the uploaded URL
        // as message 5.
        uploadFile(fileMp3Name,1);

    }

    // 重新录制
    private void rerecording() {
        // Drops the previous take's path and play icon first, so neither playback nor sending can
        // pick up the old file.
        clearRecorder();
        startRecord(true);
    }

    /**
     * Resets the play icon and both paths, and sets the state to 1 (recording), which startRecord
     * also sets.
     */
    private void clearRecorder() {
        playBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.button_bofang));
        fileName = null;
        fileMp3Name = null;
        Log.e("重录", "重录");
        FLAG_CURRENT_RECORD = 1;
    }

    // 结束录制
    private void stopRecord(boolean byUser) {
        // State 2 and the timer cancel stop the second counter before the recorder stops, so no
        // later tick changes time after it is read from the recorder.
        isRecording = false;
        FLAG_CURRENT_RECORD = 2;

        if (downtimeTimer != null) {
            downtimeTimer.cancel();
        }

        recorder.stopRecording();
        time = recorder.getTimeInterval();

        // The 15-second minimum is checked only for a user stop (byUser true). A short take returns
        // before fileMp3Name is set, and the dialog sends the user back to step 1.
        if (time < MIN_RECORD && byUser) {
            showVoiceShortDialog();
            return;
        }

        fileMp3Name = recorder.getFilePath();
        // Adds a processing note to the shown time; the switch to the review panel happens on the
        // main thread through message 2.
        secondsTV.setText(secondsTV.getText().toString()  + ",语音处理中...");

        // This thread only posts message 2, after which afterStopRecord shows the review panel.
        new Thread() {

            @Override
            public void run() {
                handler.sendEmptyMessage(2);
            }
        }.start();


    }

    // 录音太短提示框
    private void showVoiceShortDialog() {
        // Confirming runs refreshView and returns to the idle panel; the short take's path was
        // never stored, so it cannot be sent.
        dialog = new DialogMsgOpt(context, "录制的时长未超过15秒，请重新录制", "知道了", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm_btn:
                        refreshView();
                        dialog.dismiss();
                        break;
                }
            }
        });

        dialog.show();
    }

    // 开始录制
    private void startRecord(boolean isClear) {
        // Each call creates a new Timer whose task runs at once and then every 1000 ms on the
        // Timer's own thread.
        isRecording = true;
        FLAG_CURRENT_RECORD = 1;
        recorder.startRecording();
        downtimeTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // State 2 means stopRecord has run; cancel() prevents later runs, but this run
                // still finishes.
                if (FLAG_CURRENT_RECORD == 2) {
                    cancel(); // 停止
                } else if (FLAG_CURRENT_RECORD == 1) {
                    // The first tick after a start sees state 1, resets the count and moves to
                    // state 3, so the first value posted is "1" and later ticks count up from
                    // there.
                    time = 0;
                    FLAG_CURRENT_RECORD = 3;
                }
                time++;
                // With MAX_RECORD at 120, the tick that raises time to 121 cancels the task and
                // posts message 4 instead of a count, so the last count shown is 120.
                if (time > MAX_RECORD) {
                    cancel();
                    handler.sendEmptyMessage(4);
                    return;
                }
                // The count travels as a string in msg.obj, and secondTimer parses it back.
                handler.obtainMessage(3, time + "").sendToTarget();
            }
        };

        downtimeTimer.schedule(timerTask, 0, 1000);

    }

    public void uploadFile(final String filePath, int type) {
        // Uses the part after the last slash as the upload name; for /a/b/x.mp3 that is x.mp3, and
        // a path with no slash is used whole because lastIndexOf returns -1.
        final String uploadName = filePath.substring(filePath.lastIndexOf("/") + 1);
        Log.e("上传文件名", uploadName);

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Only an errorCode of ACK with a result string posts message 5 carrying the
                // remote URL and the local path. Every other outcome, including an empty reply or
                // a JSON error, ends in message 6.
                try {
                    String requestUrl = "https://m.clinicapp.example/gateway/uploadPic.action?picType=vedio";
                    String reply = FileUploadUtil.uploadFile(requestUrl, filePath, uploadName);
                    if (reply != null && !(reply.equals(""))) {
                        Log.e("上传录音返回值", reply);
                        JSONObject jsonObject = new JSONObject(reply);
                        if (jsonObject != null) {
                            if (jsonObject.getString("errorCode") != null && jsonObject.getString("errorCode").equals("ACK")) {
                                String voiceUrl = jsonObject.getString("result");
                                if (voiceUrl != null) {

                                    Message msg = handler.obtainMessage(5);
                                    msg.getData().putString("voiceUrl", voiceUrl);// 录音地址
                                    msg.getData().putString("localFilePath", filePath);// 本地录音路径
                                    msg.sendToTarget();
                                    return;

                                }
                            }
                        }

                    } else {
                        Log.e("上传录音返回值", "为空");

                    }

                    handler.sendEmptyMessage(6);

                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(6);
                }
            }
        }).start();

    }

    /**
     * Idle state: time 0, state 0 and only the step 1 panel visible; used after a too-short take.
     */
    public void refreshView() {
        time = 0;
        FLAG_CURRENT_RECORD = 0;
        answerStep1.setVisibility(View.VISIBLE);
        answerStep2.setVisibility(View.GONE);
        answerStep3.setVisibility(View.GONE);
    }

    // 播放
    public void play(final Context context, String path) {
        // A playing player is only paused. Pressing again then takes the else branch, because a
        // paused player is not playing, so the old player is replaced and playback restarts from
        // the beginning.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.button_bofang));
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer = null;
            }
            try {
                playBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.button_luyin_big));

                isPlay = true;
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(path);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // prepareAsync returns at once, and playback starts in the prepared callback.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        isPlay = false;
                        playBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.button_bofang));

                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {

                        isPlay = false;
                        playBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.button_bofang));

                        // Returning false makes MediaPlayer also call the completion listener,
                        // which resets the same flag and icon.
                        return false;
                    }
                });



            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "播放失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onPause() {
        // Playback is stopped and released whenever the screen leaves the foreground, so the next
        // play builds a fresh player.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onPause();
    }

    /**
     * Runs on the main thread for message 5. An empty URL shows a failure toast and sends nothing.
     * Otherwise the local file is moved into the audio directory under the server's file name. An
     * IOException during the move is only logged, and postRecord still runs.
     */
    private void afterUploadVoice(String fileUrl, String fileLocalPath) {
        if (TextUtils.isEmpty(fileUrl)) {
            Toast.makeText(this,"录音上传失败", Toast.LENGTH_SHORT).show();
        } else {
            try {
                File localFile = new File(fileLocalPath);
                if (localFile.exists()) {
                    String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
                    String dirPath = FileUtil.getFileDirPathByType("audio");
                    String newFilePath = dirPath + "/" + fileName;
                    File newFile = new File(newFilePath);
                    if (!newFile.exists()) {
                        newFile.createNewFile();
                    }
                    localFile.renameTo(newFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            postRecord(fileUrl);
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished screen in memory. Codes:
     * 2 stop done, 3 second count, 4 limit reached, 5 upload succeeded, 6 upload failed.
     */
    static class MyHandler extends Handler {
        WeakReference<RecordVoiceAnswerDialogActivity> mActivity;

        MyHandler(RecordVoiceAnswerDialogActivity activity) {
            mActivity = new WeakReference<RecordVoiceAnswerDialogActivity>(activity);
        }

        public void handleMessage(final Message msg) {
            final RecordVoiceAnswerDialogActivity theActivity = mActivity.get();
            switch (msg.what) {
                case 2: // 停止录制界面
                    theActivity.afterStopRecord();
                    break;
                case 3: // 显示录制秒数
                    theActivity.secondTimer((String) msg.obj);
                    break;
                case 4: // 超时录制
                    theActivity.showOvertimeDialog();
                    break;
                case 5:
                    theActivity.afterUploadVoice(msg.getData().getString("voiceUrl"), msg.getData().getString("localFilePath"));
                    break;
                case 6:
                    Toast.makeText(theActivity,"录音上传失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    private void secondTimer(String seconds) {
        // Turns the seconds string into milliseconds before formatting; for example "75" becomes
        // 75000 ms.
        timeStr = UtilDate.long2String(Long.parseLong(seconds) * 1000, UtilDate.TIME_WITHOUT_HOUR_EN);
        secondsTV.setText(timeStr); // 正在录制的时间
        seconds2TV.setText(timeStr); // 录制后保存的时间
    }

    private void afterStopRecord() {
        answerStep1.setVisibility(View.GONE);
        answerStep2.setVisibility(View.GONE);
        answerStep3.setVisibility(View.VISIBLE);
    }

    /**
     * Second stage of sending. time is the value left by stopRecord, and the reply arrives in
     * onSuccess, matched by this URL.
     */
    private void postRecord(String fileUrl){
        Map<String, String> params = new HashMap<String, String>();
        params.put("doctorAccountNo", doctorAccountNo);
        params.put("patientAccountNo", patientAccountNo);
        params.put("voiceUrl", fileUrl);
        params.put("seconds", time+"");
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinicapp.example/gateway/addPaidAnswer.action",params, this);

    }

    @Override
    public void onLoading(long count, long current) {
    }

    @Override
    public void onSuccess(String requestUrl, String result) {
        // Only the answer-post reply is handled. ACK sets RESULT_OK with the position and closes
        // the screen; any other code shows the server's errorMsg, and a missing field is only
        // logged.
        if (TextUtils.equals(requestUrl, "https://m.clinicapp.example/gateway/addPaidAnswer.action")) {
            Log.e("录音上传成功", result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("errorCode")) {
                    String code = jsonObject.getString("errorCode");
                    if (code != null && "ACK".equals(code)) {
                        Toast.makeText(this, "付费语音回复发送成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra("position",position);
                        setResult(RESULT_OK, intent);
                        finish();
                        return;
                    }
                }

                Toast.makeText(this, jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(String requestUrl) {
        if (TextUtils.equals(requestUrl, "https://m.clinicapp.example/gateway/addAnswer.action")) {

        }
    }

    /**
     * Shown through message 4 once the timer passes MAX_RECORD. The recorder keeps running until
     * the user confirms, and confirming calls stopRecord(true).
     */
    private void showOvertimeDialog() {
        dialog = new DialogMsgOpt(context, "录制的时长已超过2分钟", "知道了", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm_btn:
                        stopRecord(true);
                        dialog.dismiss();
                        break;
                }
            }
        });

        dialog.show();
    }
}
