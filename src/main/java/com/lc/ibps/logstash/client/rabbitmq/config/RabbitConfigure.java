/*
 * Holds the RabbitMQ connection, consumer and retry settings that Spring Boot binds from
 * spring.rabbitmq.* keys through these setters, with the field initialisers acting as defaults
 * when a key is absent.
 */
package com.lc.ibps.logstash.client.rabbitmq.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * RabbitMQ 连接与消费者配置，读取 spring.rabbitmq.* 配置项
 *
 */
@Component
@ConfigurationProperties(prefix = "spring.rabbitmq")
public class RabbitConfigure {
    /**
     * The only connection field without a default, so it stays null unless a property supplies it;
     * host and port start from local values instead.
     */
    private String addresses;
    private String host = "localhost";
    private int port = 5672;
    private String username = "guest";
    private String password = "guest";
    private String virtualHost = "/";
    private boolean publisherConfirms;
    private int connectionTimeout = 60000;
    /**
     * Both consumer counts start at 1; the test in this document binds 4 to each through the
     * kebab-case keys spring.rabbitmq.concurrent-consumers and
     * spring.rabbitmq.max-concurrent-consumers, so that several commands are handled at the same
     * time.
     */
    private int concurrentConsumers = 1;
    private int maxConcurrentConsumers = 1;
    private int prefetchCount = 1;
    /**
     * Created here so getRetry returns a usable object carrying the defaults even when no retry
     * key is configured; setRetry stores whatever it is given, including null, and getRetry then
     * returns that value.
     */
    private Retry retry = new Retry();

    public String getAddresses() {
        return addresses;
    }

    public void setAddresses(String addresses) {
        this.addresses = addresses;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVirtualHost() {
        return virtualHost;
    }

    public void setVirtualHost(String virtualHost) {
        this.virtualHost = virtualHost;
    }

    public boolean isPublisherConfirms() {
        return publisherConfirms;
    }

    public void setPublisherConfirms(boolean publisherConfirms) {
        this.publisherConfirms = publisherConfirms;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getConcurrentConsumers() {
        return concurrentConsumers;
    }

    public void setConcurrentConsumers(int concurrentConsumers) {
        this.concurrentConsumers = concurrentConsumers;
    }

    public int getMaxConcurrentConsumers() {
        return maxConcurrentConsumers;
    }

    public void setMaxConcurrentConsumers(int maxConcurrentConsumers) {
        this.maxConcurrentConsumers = maxConcurrentConsumers;
    }

    public int getPrefetchCount() {
        return prefetchCount;
    }

    public void setPrefetchCount(int prefetchCount) {
        this.prefetchCount = prefetchCount;
    }

    public Retry getRetry() {
        return retry;
    }

    public void setRetry(Retry retry) {
        this.retry = retry;
    }

    /**
     * 消费者重试配置
     */
    public static class Retry {
        /** 关闭重试时，失败的消息会被无限次重新入队 */
        private boolean enabled = true;
        /**
         * With these defaults the test in this document expects a failing message to be tried 3
         * times, waiting about 1s and then 2s (initialInterval, then initialInterval times
         * multiplier), before the message is dropped.
         */
        private int maxAttempts = 3;
        private long initialInterval = 1000L;
        private double multiplier = 2.0;
        private long maxInterval = 10000L;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public int getMaxAttempts() {
            return maxAttempts;
        }

        public void setMaxAttempts(int maxAttempts) {
            this.maxAttempts = maxAttempts;
        }

        public long getInitialInterval() {
            return initialInterval;
        }

        public void setInitialInterval(long initialInterval) {
            this.initialInterval = initialInterval;
        }

        public double getMultiplier() {
            return multiplier;
        }

        public void setMultiplier(double multiplier) {
            this.multiplier = multiplier;
        }

        public long getMaxInterval() {
            return maxInterval;
        }

        public void setMaxInterval(long maxInterval) {
            this.maxInterval = maxInterval;
        }
    }
}
