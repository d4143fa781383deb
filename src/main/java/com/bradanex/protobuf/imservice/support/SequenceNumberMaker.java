package com.bradanex.protobuf.imservice.support;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Local ids of messages not yet acknowledged; they start far above the server's per-session numbers.
 */
public class SequenceNumberMaker {
    private static final SequenceNumberMaker INSTANCE = new SequenceNumberMaker();
    private final AtomicInteger localMsgId = new AtomicInteger(90000000);

    public static SequenceNumberMaker getInstance() {
        return INSTANCE;
    }

    public int makelocalUniqueMsgId() {
        return localMsgId.incrementAndGet();
    }
}
