/*
 * Pairs a command byte with a sequence byte; BaseGattClient queues these in pendingBytePairs.
 */
package app.bluetooth;

final class BytePair {
    private byte command;
    private byte sequence;

    public BytePair(byte command, byte reply, byte sequence) {
        this.command = command;
        this.sequence = sequence;
    }

    final byte getCommand() {
        return command;
    }

    final byte getSequence() {
        return sequence;
    }
}
