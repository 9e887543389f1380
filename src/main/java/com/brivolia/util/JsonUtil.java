package com.brivolia.util;

import com.brivolia.model.Drug;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON 工具
 */
public class JsonUtil {

	/**
	 * 药品列表转成 JSON 数组字符串（提交处方时的 dataJson），null 按空列表
	 */
	public static String getDrugJson(List<Drug> drugs) {
		// null gives "[]", never "null", so the result is always a JSON array.
		return new Gson().toJson(drugs != null ? drugs : new ArrayList<Drug>());
	}
}
