/*
 * Keeps a Logstash pipelines.yml in step with commands that arrive on a fanout exchange. Each
 * message carries a command type and variables with dbType and tableName. A table's entry is a
 * pair of lines: a pipeline.id line and an indented path.config line pointing at the table's .conf
 * file. A create command writes the .conf body from the message, then uncomments an existing pair
 * or appends a new one, while a remove command comments the pair out. popup reads the whole file,
 * edits it in memory and writes it back, and being synchronized stops two messages in this
 * instance from interleaving their read and write.
 */
package com.lc.ibps.logstash.client.rabbitmq.consumer;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.CharsetUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.ExchangeTypes;
import org.springframework.amqp.rabbit.annotation.Exchange;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.QueueBinding;
import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

/**
 * @RabbitHandler必须与@RabbitListener配合使用，表明类中这个方法是用来接收消息的
 *
 */
@RabbitListener(bindings = @QueueBinding(
        value = @Queue(value = "ibps.queue.logstash.fanout.1"),
        exchange = @Exchange(value = "ibps.exchange.logstash.fanout", type = ExchangeTypes.FANOUT),
        key = "ibps.routing.key.logstash.fanout"
))
public class RabbitLogstashQueueConsumer {
    private static final Logger LOGGER = LoggerFactory.getLogger(RabbitLogstashQueueConsumer.class);
    private static final String PIPELINES_KEY = "com.lc.db.elasticsearch.logstash.pipelines";
    private static final String PIPELINES_DEFAULT = "/usr/share/logstash/config/pipelines.yml";
    private static final String PIPELINES_DIR_KEY = "com.lc.db.elasticsearch.logstash.pipelines-dir";
    // The single %s takes dbType. The file name tableName.conf is added separately when the path
    // is built.
    private static final String PIPELINES_DIR_DEFAULT = "/usr/share/logstash/pipeline/%s";
    private static final String PIPELINES_ID_TEMPLATE = "- pipeline.id: %s";
    private static final String PIPELINES_FILE_TEMPLATE_KEY = "com.lc.db.elasticsearch.logstash.pipelines-file-template";
    // The first %s takes dbType and the second takes tableName plus .conf. This path goes into
    // pipelines.yml and is built separately from the directory where create writes the file.
    private static final String PIPELINES_FILE_TEMPLATE_DEFAULT = "/usr/share/logstash/pipeline/%s/%s";
    // The two leading spaces nest path.config under the preceding "- pipeline.id" list item in the
    // YAML.
    private static final String PIPELINES_CONFIG_TEMPLATE = "  path.config: \"%s\"";
    private Environment env;

    @Autowired
    public void setEnv(Environment env) {
        this.env = env;
    }

    @RabbitHandler
    public synchronized void popup(Map<String, Object> message) {
        // If variables is absent, the next line throws NullPointerException. A missing dbType or
        // tableName is formatted as the text null in the lines below.
        String commandType = (String) message.get("commandType");
        Map<String, Object> variables = (Map) message.get("variables");
        String dbType = (String) variables.get("dbType");
        String tableName = (String) variables.get("tableName");

        String pipelines = env.getProperty(PIPELINES_KEY, PIPELINES_DEFAULT);
        File pipelinesYmlFile = new File(pipelines);

        List<String> pipelinesContents = FileUtil.readLines(pipelinesYmlFile, CharsetUtil.CHARSET_UTF_8);

        String pipelinesId = String.format(PIPELINES_ID_TEMPLATE, tableName);
        String pipelinesFileTemplate = env.getProperty(PIPELINES_FILE_TEMPLATE_KEY, PIPELINES_FILE_TEMPLATE_DEFAULT);
        // Example with the defaults: dbType mysql and tableName t_user give
        // /usr/share/logstash/pipeline/mysql/t_user.conf and the id line "- pipeline.id: t_user".
        String pipelinesFileConfig = String.format(pipelinesFileTemplate, dbType, tableName + ".conf");
        String pipelinesConfig = String.format(PIPELINES_CONFIG_TEMPLATE, pipelinesFileConfig);
        LOGGER.info("popup pipelinesId={}, pipelinesConfig={}", pipelinesId, pipelinesConfig);
        // Any other command type does nothing after this log line: the file has been read but is
        // not written back.
        if ("LOGSTASHCREATE".equalsIgnoreCase(commandType)) {
            // Only create builds a file path from message values, so only create checks them. A
            // null value passes the check.
            if (!isPathElement(dbType) || !isPathElement(tableName)) {
                LOGGER.warn("popup rejected dbType={}, tableName={}", dbType, tableName);
                return;
            }
            // 创建文件配置内容
            String pipelinesDir = env.getProperty(PIPELINES_DIR_KEY, PIPELINES_DIR_DEFAULT);
            // With the default directory template this gives /usr/share/logstash/pipeline/mysql
            // plus the separator plus t_user.conf.
            String pipelinesFile = String.format(pipelinesDir, dbType) + File.separator + tableName + ".conf";
            String confContent = (String) message.get("data");
            FileUtil.writeString(confContent, pipelinesFile, CharsetUtil.CHARSET_UTF_8);
            // 1.打开注释配置
            openAnnotationConfig(pipelinesContents, pipelinesId, pipelinesConfig);
            // 2.创建新配置-当没有配置时
            addNewConfig(pipelinesContents, pipelinesId, pipelinesConfig);
            // 3.保存配置文件
            FileUtil.writeLines(pipelinesContents, pipelinesYmlFile, CharsetUtil.CHARSET_UTF_8);
        } else if ("LOGSTASHREMOVE".equalsIgnoreCase(commandType)) {
            // 1.将已有配置注释掉
            addAnnotationToConfig(pipelinesContents, pipelinesId, pipelinesConfig);
            // 2.保存配置文件
            FileUtil.writeLines(pipelinesContents, pipelinesYmlFile, CharsetUtil.CHARSET_UTF_8);
        }
    }


    // Compares trimmed lines with the trimmed id and config lines, so indentation does not matter,
    // and puts "#" in front of each match. The config line keeps its two spaces after the "#",
    // which is the exact form openAnnotationConfig looks for. A line that is already commented no
    // longer matches, so removing twice does not add a second "#".
    private void addAnnotationToConfig(List<String> pipelinesContents, String pipelinesId, String pipelinesConfig) {
        LOGGER.info("add Annotation Config pipelinesId={}, pipelinesConfig={}", pipelinesId, pipelinesConfig);
        int size = pipelinesContents.size();
        // The size is taken once; set only replaces lines and never changes the size.
        for (int i = 0; i < size; i++) {
            String line = pipelinesContents.get(i);
            if (line.trim().equals(pipelinesId.trim())) {
                LOGGER.info("adding Annotation Config pipelinesId={}", pipelinesId);
                pipelinesContents.set(i, "#" + pipelinesId);
            }
            if (line.trim().equals(pipelinesConfig.trim())) {
                LOGGER.info("adding Annotation Config pipelinesConfig={}", pipelinesConfig);
                pipelinesContents.set(i, "#" + pipelinesConfig);
            }
        }
    }

    // Only the id line is checked. Because popup first calls openAnnotationConfig, a commented
    // pair is revived instead of duplicated. A new pair is appended to the end of the file.
    private void addNewConfig(List<String> pipelinesContents, String pipelinesId, String pipelinesConfig) {
        if (!hasLine(pipelinesContents, pipelinesId)) {
            pipelinesContents.add(pipelinesId);
            pipelinesContents.add(pipelinesConfig);
        }
    }

    // The trimmed line is compared with "#" plus the untrimmed value, so for the config line the
    // two spaces after "#" must be there, as addAnnotationToConfig writes them. The replacement
    // restores the original indented line.
    private void openAnnotationConfig(List<String> pipelinesContents, String pipelinesId, String pipelinesConfig) {
        LOGGER.info("open Annotation Config pipelinesId={}, pipelinesConfig={}", pipelinesId, pipelinesConfig);
        int size = pipelinesContents.size();
        for (int i = 0; i < size; i++) {
            String line = pipelinesContents.get(i);
            if (line.trim().equals("#" + pipelinesId)) {
                LOGGER.info("opening Annotation Config pipelinesId={}", pipelinesId);
                pipelinesContents.set(i, pipelinesId);
            }
            if (line.trim().equals("#" + pipelinesConfig)) {
                LOGGER.info("opening Annotation Config pipelinesConfig={}", pipelinesConfig);
                pipelinesContents.set(i, pipelinesConfig);
            }
        }
    }

    // Accepts only a single path element: it rejects "." and "..", forward and back slashes, the
    // platform separator and NUL. For example, t_user passes and ../x fails. null returns true.
    private static boolean isPathElement(String name) {
        if (name == null) {
            return true;
        }
        return !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }

    // A commented "#- pipeline.id" line does not count as present, because the trimmed text still
    // starts with "#".
    private boolean hasLine(List<String> pipelinesContents, String newLine) {
        int size = pipelinesContents.size();
        for (int i = 0; i < size; i++) {
            String line = pipelinesContents.get(i);
            if (line.trim().equals(newLine.trim())) {
                return true;
            }
        }
        return false;
    }
}
