/*
 * A single void method, so a lambda such as () -> flag = true can implement it.
 */
package org.sytavik.wbpalmstar.plugin.uexmam.mam;

/**
 * 身份认证完成后的回调，由调用者通过MAMFormActivity.setFinishCallback传入
 */
public interface MAMFinishCallback {

	void finishCallback();
}
