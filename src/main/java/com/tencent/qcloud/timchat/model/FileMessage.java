/*
 * Wraps an IM message whose first element is a file element. Outgoing messages are built from a
 * local path, and the file name is shown as text in the chat bubble. On save, the file is
 * downloaded into the public Downloads directory unless a file of the same name is already there,
 * and the outcome is reported by toast.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMFileElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.utils.FileUtil;
import com.brivolia.application.MyApplication;
import com.brivolia.doctor.activity.R;

import java.io.File;

public class FileMessage extends Message {


    public FileMessage(TIMMessage message){
        this.message = message;
    }

    public FileMessage(String filePath){
        message = new TIMMessage();
        TIMFileElem e = new TIMFileElem();
        e.setPath(filePath);
        // The file name is the part after the last '/', so /sdcard/a/report.pdf gives report.pdf;
        // a path with no '/' is used whole.
        e.setFileName(filePath.substring(filePath.lastIndexOf("/") + 1));
        message.addElement(e);
    }


    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder,Context context) {
        clearView(viewHolder);
        // Assumes element 0 is a TIMFileElem; any other element type throws ClassCastException.
        TIMFileElem e = (TIMFileElem) message.getElement(0);
        TextView tvText = new TextView(MyApplication.getContext());
        tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tvText.setTextColor(MyApplication.getContext().getResources().
                getColor(isSelf() ? R.color.white : R.color.black));
        tvText.setText(e.getFileName());
        getBubbleView(viewHolder).addView(tvText);
        showStatus(viewHolder);
    }

    @Override
    public String getSummary() {
        return MyApplication.getContext().getString(R.string.summary_file);
    }

    @Override
    public void save() {
        if (message == null) return;
        TIMFileElem e = (TIMFileElem) message.getElement(0);
        // Keeps only the last '/' segment, so a received name that contains directories is saved
        // directly into Downloads.
        String path[] = e.getFileName().split("/");
        String fileName = path[path.length - 1];
        // If a same-named file is already in Downloads, saving stops with a toast and nothing is
        // overwritten.
        if (FileUtil.isFileExist(fileName, Environment.DIRECTORY_DOWNLOADS)){
            Toast.makeText(MyApplication.getContext(), MyApplication.getContext().getString(R.string.save_exist), Toast.LENGTH_SHORT).show();
            return;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The download runs asynchronously; its callbacks report failure (with the SDK's error
        // code) or success by toast.
        e.getToFile(new File(dir, fileName).getPath(), new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                Log.e("Message", "getFile failed. code: " + code + " errmsg: " + desc);
                Toast.makeText(MyApplication.getContext(), "保存失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess() {
                Toast.makeText(MyApplication.getContext(), "保存成功", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
