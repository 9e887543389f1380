package com.tencent.imsdk;

/**
 * Stand-in for the Tencent IM SDK: a custom element (data, description, extension bytes).
 */
public class TIMCustomElem extends TIMElem {
	private byte[] data;
	private String desc;
	private byte[] ext = new byte[0];

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public byte[] getExt() {
		return ext;
	}

	public void setExt(byte[] ext) {
		this.ext = ext;
	}

	@Override
	public TIMElemType getType() {
		return TIMElemType.Custom;
	}
}
