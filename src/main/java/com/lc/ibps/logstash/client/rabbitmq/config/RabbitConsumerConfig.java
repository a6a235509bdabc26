/*
 * Builds the RabbitMQ client beans from the settings held in RabbitConfigure: a caching connection
 * factory, a prototype RabbitTemplate and the listener container factory that annotated consumers
 * run in. The template and the container factory both get their connection by calling
 * connectionFactory(). In a @Configuration class these calls go through the Spring container, so
 * the beans share one connection factory instead of each building its own. When retry is enabled,
 * a failing listener is retried with exponential backoff and the message is then rejected without
 * requeue.
 */
package com.lc.ibps.logstash.client.rabbitmq.config;

import cn.hutool.core.util.StrUtil;

import com.lc.ibps.logstash.client.rabbitmq.consumer.RabbitLogstashQueueConsumer;

import org.springframework.amqp.rabbit.annotation.EnableRabbit;
import org.springframework.amqp.rabbit.config.RetryInterceptorBuilder;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.retry.RejectAndDontRequeueRecoverer;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.amqp.support.converter.SimpleMessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

/**
 * 使用了 @EnableRabbit 的consumer才可以配置
 *
 */
@EnableRabbit
@Configuration
public class RabbitConsumerConfig {
    private RabbitConfigure rabbitConfigure;

    @Autowired
    public void setRabbitConfigure(RabbitConfigure rabbitConfigure) {
        this.rabbitConfigure = rabbitConfigure;
    }


    @Bean
    @ConditionalOnMissingBean(name = "connectionFactory")
    public ConnectionFactory connectionFactory() {
        CachingConnectionFactory connectionFactory = new CachingConnectionFactory();
        // A non-blank address list wins. Host and port are used only when addresses is null, empty
        // or whitespace.
        if (StrUtil.isNotBlank(rabbitConfigure.getAddresses())) {
            connectionFactory.setAddresses(rabbitConfigure.getAddresses());
        } else {
            connectionFactory.setHost(rabbitConfigure.getHost());
            connectionFactory.setPort(rabbitConfigure.getPort());
        }
        connectionFactory.setUsername(rabbitConfigure.getUsername());
        connectionFactory.setPassword(rabbitConfigure.getPassword());
        connectionFactory.setVirtualHost(rabbitConfigure.getVirtualHost());
        connectionFactory.setPublisherConfirms(rabbitConfigure.isPublisherConfirms());
        connectionFactory.setConnectionTimeout(rabbitConfigure.getConnectionTimeout());
        return connectionFactory;
    }

    /**
     * Prototype scope: each injection or lookup gets a new template, but all of them share the
     * single connection factory.
     */
    @Bean
    @Scope("prototype")
    @ConditionalOnMissingBean(name = "rabbitTemplate")
    public RabbitTemplate rabbitTemplate() {
        RabbitTemplate rabbitTemplate = new RabbitTemplate(connectionFactory());
        // SimpleMessageConverter handles text, byte arrays and Java-serialized objects, so senders
        // and receivers must use compatible content types.
        MessageConverter messageConverter = new SimpleMessageConverter();
        rabbitTemplate.setMessageConverter(messageConverter);
        return rabbitTemplate;
    }

    /**
     * Rabbit listener factory simple rabbit listener container factory.
     *
     * @return the simple rabbit listener container factory
     */
    @Bean
    public SimpleRabbitListenerContainerFactory rabbitListenerContainerFactory() {
        // The bean name rabbitListenerContainerFactory is the one @RabbitListener uses when it
        // names no factory, so every listener here runs in containers built by this method.
        SimpleRabbitListenerContainerFactory factory = new SimpleRabbitListenerContainerFactory();
        factory.setConnectionFactory(connectionFactory());
        factory.setConcurrentConsumers(rabbitConfigure.getConcurrentConsumers());
        factory.setMaxConcurrentConsumers(rabbitConfigure.getMaxConcurrentConsumers());
        factory.setPrefetchCount(rabbitConfigure.getPrefetchCount());
        // 设置消息转换器
        MessageConverter messageConverter = new SimpleMessageConverter();
        // A listener that takes a Map, such as the logstash consumer, therefore needs the message
        // body sent as a Java-serialized object.
        factory.setMessageConverter(messageConverter);
        // Stateless retry reruns the listener in the same thread. After the last attempt the
        // recoverer throws a reject exception, so the broker drops the message or dead-letters it
        // instead of redelivering it.
        if (rabbitConfigure.getRetry().isEnabled()) {
            factory.setAdviceChain(RetryInterceptorBuilder
                    .stateless()
                    .recoverer(new RejectAndDontRequeueRecoverer())
                    .retryOperations(createSimpleRetryTemplate()).build());
        }

        return factory;
    }


    /**
     * maxAttempts includes the first try, so 3 means one delivery plus two retries. The backoff
     * grows as initial times multiplier and is capped: with 1000 ms, 2.0 and 5000 ms the waits are
     * 1000, 2000, 4000 and then 5000.
     */
    private RetryTemplate createSimpleRetryTemplate() {
        RetryTemplate retryTemplate = new RetryTemplate();
        /** 设置消费者的重试次数 */
        retryTemplate.setRetryPolicy(new SimpleRetryPolicy(rabbitConfigure.getRetry().getMaxAttempts()));
        /** 设置消费者的重试周期 */
        ExponentialBackOffPolicy backOffPolicy = new ExponentialBackOffPolicy();
        backOffPolicy.setInitialInterval(rabbitConfigure.getRetry().getInitialInterval());
        backOffPolicy.setMultiplier(rabbitConfigure.getRetry().getMultiplier());
        backOffPolicy.setMaxInterval(rabbitConfigure.getRetry().getMaxInterval());
        retryTemplate.setBackOffPolicy(backOffPolicy);
        return retryTemplate;
    }

    @Bean
    public RabbitLogstashQueueConsumer rabbitLogstashQueueConsumer() {
        return new RabbitLogstashQueueConsumer();
    }
}
