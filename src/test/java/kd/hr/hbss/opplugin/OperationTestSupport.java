/*
 * Gives each JUnit test a fresh in-memory H2 database. It also offers helpers that run JSON
 * operation requests, store rows directly, reload rows and format a result's messages. Requests
 * and rows are written with single quotes that become double quotes before parsing.
 */
package kd.hr.hbss.opplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.service.operation.OperationPipeline;
import kd.bos.service.operation.Runner;

/** Each test gets a new in-memory database; requests run through the runner as a user's would. */
public abstract class OperationTestSupport {
    /**
     * Counts databases opened so far, so each test gets a new name and so an empty database.
     */
    private static int databases;

    @BeforeEach
    void openDatabase() {
        // Closes the previous connection before the new URL is set.
        DB.close();
        System.setProperty("hbss.db.url", "jdbc:h2:mem:test" + (++databases));
    }

    /** Runs a request, written with ' for ". */
    protected static OperationResult run(String request) throws Exception {
        // Since every ' becomes ", a request cannot carry a literal apostrophe.
        return Runner.run(request.replace('\'', '"'));
    }

    /** Stores rows, written with ' for ", as they are, without any plug-in. */
    @SuppressWarnings("unchecked")
    protected static void insert(String entity, String rows) throws Exception {
        // Rows are saved one at a time in list order; the tests also insert an existing id to
        // overwrite a stored row.
        for (Map<String, Object> row : (List<Map<String, Object>>) new ObjectMapper().readValue(rows.replace('\'', '"'), List.class)) {
            EntityStore.save(new DynamicObject[] {OperationPipeline.build(EntityMetadataCache.getDataEntityType(entity), row)});
        }
    }

    /**
     * Tests treat a null result as a row that is absent or deleted.
     */
    protected static DynamicObject row(String entity, Object id) {
        return EntityStore.loadById(entity, id);
    }

    protected static String messages(OperationResult result) {
        // Each line reads level, colon, message, which is why tests match text such as
        // "FatalError:".
        return result.getAllErrorInfo().stream().map(i -> i.getLevel() + ":" + i.getMessage()).collect(Collectors.joining("\n"));
    }

    protected static void assertSuccess(OperationResult result) {
        // The joined messages become the assertion's failure text.
        assertTrue(result.isSuccess(), messages(result));
    }
}
