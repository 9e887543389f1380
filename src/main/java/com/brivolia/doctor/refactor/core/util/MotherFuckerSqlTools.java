/*
 * Hands out a FinalDb for the app's database file, created from the application Context on each
 * call.
 */
package com.brivolia.doctor.refactor.core.util;

import com.brivolia.application.MyApplication;

import net.tsz.afinal.FinalDb;

/**
 * 应用的本地数据库（afinal.db），各页面通过这里取同一个 FinalDb
 */
public class MotherFuckerSqlTools {

    private static final String DB_NAME = "afinal.db";

    public static FinalDb getDB() {
        return FinalDb.create(MyApplication.getContext(), DB_NAME);
    }
}
