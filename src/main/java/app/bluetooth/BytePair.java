package app.bluetooth;

final class BytePair {
    private byte first;
    private byte second;

    public BytePair(byte first, byte length, byte second) {
        this.first = first;
        this.second = second;
    }

    final byte getFirst() {
        return first;
    }

    final byte getSecond() {
        return second;
    }
}
