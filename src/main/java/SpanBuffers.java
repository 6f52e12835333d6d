/**
 * Static holders for two int span arrays and a GameApplet reference.
 */
final class SpanBuffers
{
    static int[] spanBufferA;
    static int[] spanBufferB;
    static GameApplet applet;
}
