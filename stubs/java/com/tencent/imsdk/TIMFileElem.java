/*
 * getToFile copies the local file synchronously, calling back before returning; the IM SDK
 * downloads from its servers.
 */
package com.tencent.imsdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Tencent IM SDK: a file element; the file stays at its local path.
 */
public class TIMFileElem extends TIMElem {
	private String path;
	private String fileName;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * 把文件复制到给定路径
	 */
	public void getToFile(String dest, TIMCallBack cb) {
		try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(new File(dest))) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} catch (Exception e) {
			cb.onError(6004, e.toString());
			return;
		}
		cb.onSuccess();
	}

	@Override
	public TIMElemType getType() {
		return TIMElemType.File;
	}
}
