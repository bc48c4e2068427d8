package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/** Stand-in of the Cosmic platform's id generator (not Kingdee code): unique positive longs for this process. */
public final class ID {

    private static final AtomicLong NEXT = new AtomicLong(100000000001L);

    private ID() {
    }

    public static long genLongId() {
        return NEXT.getAndIncrement();
    }
}
