/*
 * Runs SQL through /mysql/execute and /sql/fetch against a randomly named table, after registering
 * a schema under the table's name that marks some columns as tangled. Inserts are tangled on the
 * way in unless tangle=false, and the insert answer lists the stored row. Fetch answers a header
 * row followed by the data rows, showing tangled columns in the requested view (clear, masked,
 * tangled or redacted), while plain columns pass through unchanged in every view.
 */
package com.velremex.web;

import static org.assertj.core.api.Assertions.assertThat;

import com.velremex.ServiceTest;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SQLControllerTest extends ServiceTest {

    /**
     * Each instance gets its own table, people_ plus the first 12 hex digits of a UUID, which
     * replaces TABLE_NAME in every statement.
     */
    private final String table = "people_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);

    private Object sql(String path, String statement) {
        return http.postForObject(path, statement.replace("TABLE_NAME", table), Map.class).get("result");
    }

    @Test
    void tangledColumnsAreStoredTangledAndReadBackInEachView() {
        sql("/mysql/execute", "CREATE TABLE TABLE_NAME (id SERIAL, name VARCHAR(255), age VARCHAR(255), city VARCHAR(255))");
        http.postForObject("/schema/{t}/1.0", Map.of("mappings", Map.of("properties", Map.of(
                "name", Map.of("type", "tangled_keyword"), "age", Map.of("type", "tangled_integer")))), Map.class, table);

        // The insert answers a list of stored rows; id is 1 because this is the first row of a
        // fresh SERIAL column.
        Map<?, ?> inserted = (Map<?, ?>) ((List<?>) sql("/mysql/execute", "INSERT INTO TABLE_NAME (name, age, city) VALUES ('Alice', 34, 'Oslo')")).get(0);
        assertThat(inserted.get("id")).isEqualTo(1);
        assertThat(inserted.get("name")).isNotEqualTo("Alice");
        assertThat(inserted.get("age")).isNotEqualTo("34");
        assertThat(inserted.get("city")).isEqualTo("Oslo");
        // tangle=false stores 'Alina' as written, which the later plain SELECT on Rome reads back
        // unchanged.
        sql("/mysql/execute?tangle=false", "INSERT INTO TABLE_NAME (name, age, city) VALUES ('Alina', 7, 'Rome')");

        String where = "SELECT id, name, age, city FROM TABLE_NAME WHERE name = 'Alice'";
        // The WHERE on the tangled name still finds the row written as 'Alice', and in clear view
        // age comes back as the number 34 even though the column is a VARCHAR.
        assertThat(sql("/sql/fetch?view=clear", where)).isEqualTo(List.of(List.of("id", "name", "age", "city"), List.of(1, "Alice", 34, "Oslo")));
        // Masked view gives eight x's whatever the length, so both 'Alice' and 34 become xxxxxxxx.
        assertThat(sql("/sql/fetch?view=masked", where)).isEqualTo(List.of(List.of("id", "name", "age", "city"), List.of(1, "xxxxxxxx", "xxxxxxxx", "Oslo")));
        assertThat(sql("/sql/fetch?view=tangled", where)).isEqualTo(List.of(List.of("id", "name", "age", "city"),
                List.of(1, inserted.get("name"), inserted.get("age"), "Oslo")));
        assertThat(sql("/sql/fetch?view=redacted", where)).isEqualTo(List.of(List.of("id", "name", "age", "city"), List.of(1, "", "", "Oslo")));
        assertThat(sql("/mysql/execute?tangle=false", "SELECT name FROM TABLE_NAME WHERE city = 'Rome'")).isEqualTo(List.of(List.of("name"), List.of("Alina")));

        // Both rows give "Ali": the tangled Alice row and the Alina row stored clear.
        assertThat(sql("/sql/fetch?view=clear", "SELECT substr(name, 1, 3) AS name FROM TABLE_NAME"))
                .isEqualTo(List.of(List.of("name"), List.of("Ali"), List.of("Ali")));
    }

    @Test
    void keywordWhoseTangledFormHoldsABackslashIsFoundByWhere() {
        sql("/mysql/execute", "CREATE TABLE TABLE_NAME (id SERIAL, email VARCHAR(255), dept VARCHAR(64))");
        http.postForObject("/schema/{t}/1.0", Map.of("mappings", Map.of("properties", Map.of(
                "email", Map.of("type", "tangled_keyword")))), Map.class, table);
        Map<?, ?> inserted = (Map<?, ?>) ((List<?>) sql("/mysql/execute/1.0", "INSERT INTO TABLE_NAME (email, dept) VALUES ('bo@corp.io', 'dev')")).get(0);
        sql("/mysql/execute/1.0", "INSERT INTO TABLE_NAME (email, dept) VALUES ('kim', 'ops')");

        assertThat((String) inserted.get("email")).contains("\\");
        assertThat(sql("/sql/fetch/1.0?view=clear", "SELECT email, dept FROM TABLE_NAME WHERE email = 'bo@corp.io'"))
                .isEqualTo(List.of(List.of("email", "dept"), List.of("bo@corp.io", "dev")));
    }

    @Test
    void everyRowOfAnInsertIsStoredAndAMissingTangledValueReadsBackNull() {
        sql("/mysql/execute", "CREATE TABLE TABLE_NAME (id SERIAL, name VARCHAR(255), city VARCHAR(255))");
        http.postForObject("/schema/{t}/1.0", Map.of("mappings", Map.of("properties", Map.of(
                "name", Map.of("type", "tangled_keyword")))), Map.class, table);

        // A multi-row INSERT must store each of its rows, and the row with no name must read back
        // as null in clear view.
        sql("/mysql/execute", "INSERT INTO TABLE_NAME (name, city) VALUES ('Ann', 'Oslo'), ('Bo', 'Rome')");
        sql("/mysql/execute", "INSERT INTO TABLE_NAME (city) VALUES ('Nice')");

        assertThat(sql("/sql/fetch?view=clear", "SELECT name, city FROM TABLE_NAME ORDER BY id")).isEqualTo(List.of(
                List.of("name", "city"), List.of("Ann", "Oslo"), List.of("Bo", "Rome"), Arrays.asList(null, "Nice")));
    }

    @Test
    void statementTheParserRefusesGivesItsError() {
        // A statement the parser rejects returns the parser's message after "[Error] ".
        assertThat(http.postForObject("/sql/fetch", "SELEC * FROM people", String.class)).startsWith("[Error] line 1:1: mismatched input 'SELEC'");
    }
}
