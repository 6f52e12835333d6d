/**
 * Abstract node whose final render passes the buffer to renderBuffer while the volatile active
 * flag is true (its starting value), otherwise calls renderStep with only the length; getVolume
 * defaults to 255.
 */
abstract class AudioNode extends SeedSourceBase
{
    int position;
    AudioNode next2;
    AbstractSeedSource owner;
    abstract AudioNode getNextChild();
    final void render(int[] buffer, int offset, int length)
    {
        if(active)
            renderBuffer(buffer, offset, length);
        else
            renderStep(length);
    }

    abstract AudioNode getFirstChild();

    abstract void renderBuffer(int[] buffer, int offset, int length);

    volatile boolean active;

    public AudioNode()
    {
        active = true;
    }

    int getVolume()
    {
        return 255;
    }

    abstract int getLength();

    abstract void renderStep(int length);
}
