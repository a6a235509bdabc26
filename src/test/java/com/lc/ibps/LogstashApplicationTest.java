/*
 * Integration test that publishes LOGSTASHCREATE and LOGSTASHREMOVE commands to a fanout exchange
 * on a running RabbitMQ broker, then polls the pipelines.yml file that the application rewrites.
 * Before the context starts, the DynamicPropertySource method points the pipelines file, the
 * directory pattern and the per-table file template at one static JUnit temp directory and raises
 * the consumer count to 4. The BeforeAll method then seeds that file with a main entry. Every test
 * goes through send, which builds the command map, and awaitLines, which rereads the file until a
 * predicate holds. All tests share the same file, so entries written by one test stay visible to
 * the others.
 */
package com.lc.ibps;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * 通过本地 RabbitMQ 向 fanout 交换机发送命令，检查 pipelines.yml 与 .conf 文件
 */
@SpringBootTest
class LogstashApplicationTest {
    private static final String EXCHANGE = "ibps.exchange.logstash.fanout";
    /**
     * Seeded entry that must survive every rewrite; the create test checks that it is still the
     * first two lines.
     */
    private static final String EXISTING = "- pipeline.id: main\n  path.config: \"/etc/main.conf\"\n";

    /**
     * Static because the DynamicPropertySource and BeforeAll methods are static and run before any
     * test instance exists; one directory serves the whole class.
     */
    @TempDir
    static Path dir;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @DynamicPropertySource
    static void pipelines(DynamicPropertyRegistry registry) {
        registry.add("com.lc.db.elasticsearch.logstash.pipelines", () -> dir.resolve("pipelines.yml").toString());
        // The directory pattern takes one argument and the template takes two; with a mysql
        // command for orders the test expects the conf file at dir/mysql/orders.conf.
        registry.add("com.lc.db.elasticsearch.logstash.pipelines-dir", () -> dir + "/%s");
        registry.add("com.lc.db.elasticsearch.logstash.pipelines-file-template", () -> dir + "/%s/%s");
        registry.add("spring.rabbitmq.concurrent-consumers", () -> 4);
        registry.add("spring.rabbitmq.max-concurrent-consumers", () -> 4);
    }

    @BeforeAll
    static void writePipelines() throws IOException {
        Files.writeString(dir.resolve("pipelines.yml"), EXISTING);
    }

    @Test
    void createWritesConfAndAddsEntry() throws Exception {
        send("LOGSTASHCREATE", "orders", "input { stdin {} }");
        List<String> lines = awaitLines(l -> l.contains("- pipeline.id: orders"));

        assertThat(Files.readString(dir.resolve("mysql/orders.conf"))).isEqualTo("input { stdin {} }");
        assertThat(lines.subList(0, 2)).containsExactly("- pipeline.id: main", "  path.config: \"/etc/main.conf\"");
        assertThat(lines.get(lines.indexOf("- pipeline.id: orders") + 1))
                .isEqualTo("  path.config: \"" + dir + "/mysql/orders.conf\"");

        // 4 个消费者同时处理命令时，每条配置都要保留
        for (int i = 0; i < 20; i++) {
            send("LOGSTASHCREATE", "many" + i, "input {}");
        }
        assertThat(awaitLines(l -> l.stream().filter(line -> line.startsWith("- pipeline.id: many")).count() == 20))
                .contains("- pipeline.id: main", "- pipeline.id: orders");
    }

    @Test
    void removeCommentsOutAndCreateReopens() throws Exception {
        send("LOGSTASHCREATE", "users", "input {}");
        awaitLines(l -> l.contains("- pipeline.id: users"));
        // A remove carries null data; the entry's lines are expected to stay in the file, each
        // prefixed with #.
        send("LOGSTASHREMOVE", "users", null);
        List<String> removed = awaitLines(l -> l.contains("#- pipeline.id: users"));
        assertThat(removed).contains("#  path.config: \"" + dir + "/mysql/users.conf\"");

        send("LOGSTASHCREATE", "users", "input {}");
        List<String> reopened = awaitLines(l -> l.contains("- pipeline.id: users"));
        // The commented line also contains "pipeline.id: users", so a size of 1 shows that the
        // re-create uncommented the old entry rather than appending a second one.
        assertThat(reopened).filteredOn(line -> line.contains("pipeline.id: users")).hasSize(1);
        assertThat(reopened).filteredOn(line -> line.contains("/mysql/users.conf"))
                .containsExactly("  path.config: \"" + dir + "/mysql/users.conf\"");
    }

    @Test
    void refusedNameAndFailedMessageAreDropped() throws Exception {
        // The name containing .. is expected to be refused: no entry appears and no escaped.conf
        // is written into the temp directory.
        send("LOGSTASHCREATE", "../escaped", "input {}");
        send("LOGSTASHCREATE", "between", "input {}");
        awaitLines(l -> l.contains("- pipeline.id: between"));

        Path pipelines = dir.resolve("pipelines.yml");
        Path away = dir.resolve("pipelines.away");
        // With pipelines.yml moved away, the lost command is expected to fail on every attempt,
        // which drives it through retries and then the drop.
        Files.move(pipelines, away);
        send("LOGSTASHCREATE", "lost", "input {}");
        // 默认重试 3 次 (间隔 1s、2s) 后丢弃
        Thread.sleep(6000);
        Files.move(away, pipelines);
        send("LOGSTASHCREATE", "after", "input {}");
        // 多个消费者时 between 可能先于 ../escaped 处理，所以在此检查
        assertThat(awaitLines(l -> l.contains("- pipeline.id: after")))
                .noneMatch(line -> line.contains("lost") || line.contains("escaped"));
        assertThat(dir.resolve("escaped.conf")).doesNotExist();
    }

    private void send(String commandType, String tableName, String data) {
        // Builds the map the consumer reads: commandType, data, and a variables map with dbType
        // fixed to mysql; the routing key is empty because a fanout exchange ignores it.
        Map<String, Object> variables = new HashMap<>();
        variables.put("dbType", "mysql");
        variables.put("tableName", tableName);
        HashMap<String, Object> message = new HashMap<>();
        message.put("commandType", commandType);
        message.put("variables", variables);
        message.put("data", data);
        rabbitTemplate.convertAndSend(EXCHANGE, "", message);
    }

    private List<String> awaitLines(Predicate<List<String>> done) throws Exception {
        Path pipelines = dir.resolve("pipelines.yml");
        // 200 polls, 100 ms apart, give each wait about 20 seconds; while the file is missing,
        // that pass is skipped and polling continues.
        for (int i = 0; i < 200; i++) {
            if (Files.exists(pipelines)) {
                List<String> lines = Files.readAllLines(pipelines, StandardCharsets.UTF_8);
                if (done.test(lines)) {
                    return lines;
                }
            }
            Thread.sleep(100);
        }
        // If the file is still missing here, Files.readString throws NoSuchFileException instead
        // of this AssertionError.
        throw new AssertionError("pipelines.yml never matched: " + Files.readString(pipelines));
    }
}
