/*
 * Runs integration tests in a Spring Boot context, reading tables directly through JdbcTemplate to
 * check what the ID services wrote. Each test starts with both tables dropped so init has to build
 * them. Cases cover table creation and tag seeding, concurrent segment moves, sequential IDs from
 * getId, snowflake bit layout and clock handling, and refusal of zero settings.
 */
package com.weltevio.id;

import com.weltevio.id.core.leaf.IdDO;
import com.weltevio.id.core.snowflake.Snowflake;
import com.weltevio.id.service.IGenIdService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest
class CreateIdServicerTest {

    private static final String TABLE = "tbl_test_id";

    @Autowired
    private CreateIdServicer createIdServicer;

    @Autowired
    private IGenIdService genIdService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void dropTables() {
        jdbcTemplate.execute("DROP TABLE IF EXISTS tbl_base_id");
        jdbcTemplate.execute("DROP TABLE IF EXISTS " + TABLE);
    }

    private long maxId(String tag) {
        return jdbcTemplate.queryForObject("select max_id from " + TABLE + " where tag=?", Long.class, tag);
    }

    /**
     * order gets the given start while user gets null; the assertions below expect a null start to
     * become max_id 1 with step 100.
     */
    private Map<String, Long> tags(Long orderStart) {
        Map<String, Long> tagMap = new HashMap<>();
        tagMap.put("order", orderStart);
        tagMap.put("user", null);
        return tagMap;
    }

    @Test
    void initCreatesDefaultTable() {
        assertTrue(createIdServicer.init());
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from tbl_base_id", Integer.class));
    }

    @Test
    void initAddsMissingTagsAndKeepsExistingRows() {
        assertTrue(createIdServicer.init(TABLE, tags(1000L)));
        assertEquals(1000, maxId("order"));
        assertEquals(1, maxId("user"));
        assertEquals(100, jdbcTemplate.queryForObject("select step from " + TABLE + " where tag='user'", Integer.class));

        // Moves order from 1000 to 1100 so the re-init can show an existing row keeps its max_id
        // instead of taking the new start 5.
        genIdService.updateMaxIdAndGetIdAlloc("order");
        assertTrue(createIdServicer.init(TABLE, tags(5L)));
        assertEquals(1100, maxId("order"));
    }

    @Test
    void genIdServiceMovesMaxIdAndListsRows() {
        createIdServicer.init(TABLE, tags(1000L));

        IdDO idDo = genIdService.updateMaxIdAndGetIdAlloc("order");
        assertEquals("order", idDo.getTag());
        assertEquals(1100, idDo.getMaxId());
        assertEquals(100, idDo.getStep());
        // A custom step of 7 moves user from 1 to 8, both in the returned row and in the table.
        assertEquals(8, genIdService.updateMaxIdByCustomStepAndGetIdAlloc("user", 7).getMaxId());
        assertEquals(8, maxId("user"));

        assertNull(genIdService.updateMaxIdAndGetIdAlloc("missing"));
        assertNull(genIdService.updateMaxIdByCustomStepAndGetIdAlloc("missing", 7));

        assertEquals(Set.of("order", "user"), Set.copyOf(genIdService.getAllTags()));
        assertEquals(2, genIdService.getAllIdAllocs().size());

        // 并发取号段不重复、不丢失更新
        Set<Long> maxIds = ConcurrentHashMap.newKeySet();
        // Twenty calls use the default step and twenty pass 100, so each of the 40 moves adds 100:
        // all maxIds must differ and the row must end at 1100 + 4000 = 5100.
        IntStream.range(0, 40).parallel().forEach(i -> maxIds.add(i % 2 == 0
                ? genIdService.updateMaxIdAndGetIdAlloc("order").getMaxId()
                : genIdService.updateMaxIdByCustomStepAndGetIdAlloc("order", 100).getMaxId()));
        assertEquals(40, maxIds.size());
        assertEquals(1100 + 40 * 100, maxId("order"));
    }

    @Test
    void getIdHandsOutSegmentsBehindDatacenterId() {
        createIdServicer.init(TABLE, tags(1000L));

        Long previous = null;
        // 150 IDs span two segments of 100, so max_id goes to 1100 on the first call and 1200 on
        // the 101st while IDs stay consecutive across the boundary.
        for (int i = 0; i < 150; i++) {
            Long id = createIdServicer.getId("order");
            assertEquals(previous == null ? 100000000000001000L : previous + 1, id);
            previous = id;
        }
        assertEquals(1200, maxId("order"));
        assertNull(createIdServicer.getId("missing"));

        // 多线程同时取号不重复
        Set<Long> ids = ConcurrentHashMap.newKeySet();
        IntStream.range(0, 500).parallel().forEach(i -> ids.add(createIdServicer.getId("user")));
        assertEquals(500, ids.size());
    }

    @Test
    void snowflakeIdsAreIncreasingAndCarryDatacenterAndWorker() {
        long previous = 0;
        // 20000 calls outnumber the 4096 sequence values of one millisecond, so the rising check
        // can cross rollover; bits 17–21 and 12–16 must read back 1.
        for (int i = 0; i < 20000; i++) {
            long id = createIdServicer.getSnowflakeId();
            assertTrue(id > previous);
            assertEquals(1, (id >> 17) & 31);
            assertEquals(1, (id >> 12) & 31);
            previous = id;
        }

        // 时钟回拨时沿用上次时间戳
        long last = System.currentTimeMillis() + 1000;
        ReflectionTestUtils.setField(Snowflake.class, "lastTimestamp", last);
        assertEquals(last - 1577836800000L, createIdServicer.getSnowflakeId() >> 22);
    }

    @Test
    void unsetDatacenterSettingsAreRefused() {
        try {
            ReflectionTestUtils.setField(createIdServicer, "datacenterId", 0);
            assertFalse(createIdServicer.init());
            assertNull(createIdServicer.getSnowflakeId());

            ReflectionTestUtils.setField(createIdServicer, "datacenterId", 1);
            ReflectionTestUtils.setField(createIdServicer, "workerId", 0);
            assertNull(createIdServicer.getSnowflakeId());
        } finally {
            // The servicer is a shared bean in the cached context, so both settings go back to 1
            // even when an assertion fails.
            ReflectionTestUtils.setField(createIdServicer, "datacenterId", 1);
            ReflectionTestUtils.setField(createIdServicer, "workerId", 1);
        }
    }
}
