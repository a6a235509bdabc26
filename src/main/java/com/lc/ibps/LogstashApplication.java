/*
 * Starts a Spring Boot application with servlet component scanning and with the JDBC data source,
 * transaction manager and MongoDB auto-configuration turned off. main sets one Log4j2 system
 * property before the context starts, and it logs any startup exception instead of rethrowing it.
 */
package com.lc.ibps;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.web.servlet.ServletComponentScan;

// 排除默认配置
@SpringBootApplication
@ServletComponentScan
@EnableAutoConfiguration(
        exclude = {DataSourceAutoConfiguration.class,
                DataSourceTransactionManagerAutoConfiguration.class,
                MongoAutoConfiguration.class,
                MongoDataAutoConfiguration.class}
)
public class LogstashApplication implements CommandLineRunner {
    // Used only by main to report a failed startup.
    private static Logger LOGGER = LoggerFactory.getLogger(LogstashApplication.class);

    public static void main(String[] args) throws IOException {
        try {
            //配置log4j2继承父线程的ThreadContext
            System.setProperty("log4j2.isThreadContextMapInheritable", "true");
            // The property is set before run so that it is already in place while the context and
            // its threads start.
            SpringApplication.run(LogstashApplication.class, args);
        } catch (Exception e) {
            // A startup failure is logged with its stack trace and then swallowed, so main returns
            // normally instead of ending with an exception.
            LOGGER.error(e.getMessage(), e);
        }

    }

    // Empty: implementing CommandLineRunner adds no work after startup.
    @Override
    public void run(String... args) throws Exception {

    }
}
