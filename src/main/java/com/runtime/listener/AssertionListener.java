/*
 * TestNG calls onTestFailure for each failed test, but only failures caused by an AssertionError
 * are logged with the test name; other exceptions go unlogged.
 */
package com.runtime.listener;

import org.apache.log4j.Logger;
import org.testng.ITestListener;
import org.testng.ITestResult;

/**
 * TestNG listener that logs the message of an assertion that fails a test.
 */
public class AssertionListener implements ITestListener {
    private static final Logger LOG = Logger.getLogger(AssertionListener.class);

    @Override
    public void onTestFailure(ITestResult result) {
        // A null throwable fails instanceof, so it is skipped.
        if (result.getThrowable() instanceof AssertionError) {
            LOG.error(result.getName() + " 断言失败: " + result.getThrowable().getMessage());
        }
    }
}
