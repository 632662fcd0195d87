/*
 * Builds 64-bit time-ordered IDs by packing milliseconds since EPOCH above bit 22, a datacenter ID
 * at bits 17–21, a worker ID at bits 12–16 and a per-millisecond sequence below. The last
 * timestamp and sequence are static and guarded by the class lock, so every instance draws from
 * one shared sequence.
 */
package com.weltevio.id.core.snowflake;

/**
 * 雪花算法ID
 *  [毫秒时间戳(自EPOCH起)] + [数据中心 5位] + [应用 5位] + [毫秒内序列 12位]
 */
public class Snowflake {

    // 起始时间 2020-01-01 00:00:00 UTC
    private static final long EPOCH = 1577836800000L;

    private static final long SEQUENCE_BITS = 12L;
    private static final long WORKER_ID_SHIFT = SEQUENCE_BITS;
    private static final long DATACENTER_ID_SHIFT = SEQUENCE_BITS + 5L;
    private static final long TIMESTAMP_SHIFT = SEQUENCE_BITS + 10L;
    private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);

    // 调用方每次新建实例，上次时间戳和序列须跨实例保留
    private static long lastTimestamp = -1L;
    private static long sequence = 0L;

    private final long datacenterId;
    private final long workerId;

    /**
     * Neither ID is masked, so values above 31 would spill into neighboring fields.
     */
    public Snowflake(long datacenterId, long workerId) {
        this.datacenterId = datacenterId;
        this.workerId = workerId;
    }

    public long nextId() {
        synchronized (Snowflake.class) {
            long timestamp = System.currentTimeMillis();
            // Equal timestamps also land here, which is how a second call in the same millisecond
            // gets the next sequence; 4095 plus one masks to 0.
            if (timestamp <= lastTimestamp) {
                // 时钟回拨时沿用上次时间戳
                timestamp = lastTimestamp;
                sequence = (sequence + 1) & SEQUENCE_MASK;
                // 毫秒内序列用完，等待下一毫秒
                while (sequence == 0 && timestamp <= lastTimestamp) {
                    // Busy-waits until the clock passes the held timestamp, which after a large
                    // step back lasts that long.
                    timestamp = System.currentTimeMillis();
                }
            } else {
                sequence = 0L;
            }
            lastTimestamp = timestamp;

            // With 5 ms since EPOCH, datacenter 1, worker 1 and sequence 0: 20971520 + 131072 +
            // 4096 = 21106688.
            return ((timestamp - EPOCH) << TIMESTAMP_SHIFT)
                    | (datacenterId << DATACENTER_ID_SHIFT)
                    | (workerId << WORKER_ID_SHIFT)
                    | sequence;
        }
    }
}
