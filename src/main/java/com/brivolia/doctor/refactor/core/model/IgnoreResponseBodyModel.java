package com.brivolia.doctor.refactor.core.model;

/**
 * 只关心是否成功、不读取其它返回内容的接口使用
 */
public class IgnoreResponseBodyModel extends BaseResponse {
}
