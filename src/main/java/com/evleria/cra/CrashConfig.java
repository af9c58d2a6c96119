package com.evleria.cra;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Put on the Application subclass. ACRA.init reads it by reflection, so RUNTIME retention is
 * needed; ACRA.getConfig() returns it.
 */
@Documented
@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CrashConfig
{
	// 崩溃报告服务器地址，报告发往 <serverAddr>/feedback/bugreport?type=add
	String serverAddr();
	// 软件ID
	String appid();
	// 连接超时(ms)
	int connectionTimeout() default 3000;
	// 读取超时(ms)
	int socketTimeout() default 5000;
	// 发送失败后的重试次数
	int maxNumberOfRequestRetries() default 3;
}
