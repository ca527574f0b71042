/*
 * Scores a 32x32 block of pixel values and gives it one of two class keys. classify turns a 0 to
 * 100 setting into four thresholds, then tests mean level, contrast and average 3x3 neighbourhood
 * entropy in that order. computeRms must run before quantizedLocalEntropy because it sets maxValue
 * and contrast. Static counters tally accepted and rejected blocks across all instances.
 */
package unnamed;

/**
 * Analyses a 32x32 block of pixels to determine how well suited the region will be
 * for block matching.
 *
 */
public class FrameClassifier
{
    private final int blockSize = 32;
    private float[] pixels;
    private int width;
    private int height;
    private float maxValue;
    private float contrast;


    public FrameClassifier(float[] pixels)
    {
        this.pixels = pixels;
        this.width  = blockSize;
        this.height = blockSize;
    }

    // Compute the square root of the mean normalized to [0,1], and the contrast.
    public float computeRms()
    {
        float sum = 0, temp, temp2 = 0, temp3 = 0, sumSquares = 0;
        maxValue = -Float.MAX_VALUE;
        final int count = width * height;
        for (int i=0; i<count; i++)
        {
            temp = pixels[i]/255.0f;
            sum += temp;
            temp3 += 1;
            temp2 += temp;
            sumSquares += (temp * temp);
            if (temp > maxValue)
                maxValue = temp;
        }
        // Square root of the mean normalized value over 1024 pixels, truncated to three decimals;
        // a mean of 0.25 gives 0.5.
        final float rms = (int)(1000*(float)Math.sqrt(sum/blockSize/blockSize))/1000.0f;
        // sqrt(n*sum of squares - sum^2)/sum equals standard deviation over mean; an all-zero
        // block gets 0 instead of dividing by zero.
        if (temp2 > 0)
            contrast = (float)(Math.sqrt(Math.max(0.0f, temp3*sumSquares - temp2*temp2))/temp2);
        else
            contrast = 0;
        return rms;
    }

    public float quantizedLocalEntropy()
    {
        final int count = blockSize * blockSize;
        int[] quantized = new int[count];
        for (int i=0; i<count; i++)
        {
            // Raw pixels over the normalized maximum put the brightest pixel at 255 before
            // dividing by quantStep; with a maximum of 51, a pixel of 51 gives 255/7 + 0.5, stored
            // as 36.
            quantized[i] = (int) ((pixels[i]/maxValue/quantStep) + 0.5f);
            if (quantized[i] > 255)
                quantized[i] = 255;
        }

        return (float) localEntropy(quantized);
    }

    private int quantStep = 7;
    private int[] histogram = new int[256];

    private final double localEntropy(int[] quantized)
    {
        final int width  = blockSize;
        final int height = blockSize;
        double entropy = 0.0;

        for (int y=1; y<height-1; y++)
        {
            for (int x=1; x<width-1; x++)
            {
                for (int sy=-1; sy<=1; sy++)
                {
                    for (int sx=-1; sx<=1; sx++)
                    {
                        histogram[quantized[(y+sy)*width+x+sx]]++;
                    }
                }

                double entropy2 = 0.0;
                int hCount = 0;
                int hIndex = 0;
                // Bins are cleared as they are read and the scan stops once all nine samples are
                // counted, so the shared histogram is all zero again for the next pixel.
                while (hCount < 9)
                {
                    int hVal = histogram[hIndex];
                    if (hVal > 0)
                    {
                        // Adds -p*log2(p) with p = hVal/9 from entropyTable; counts of 5 and 4
                        // give about 0.991, nine equal values give 0.
                        entropy2 -= (hVal / 9.0f * entropyTable[hVal]);
                        histogram[hIndex] = 0;
                        hCount += hVal;
                    }

                    hIndex++;
                }

                entropy += entropy2;
            }
        }

        // Averaged over the 30x30 interior pixels, so the result lies between 0 and log2(9).
        return entropy / (double)((width-2) * (height-2));
    }

    private static final double LOG2 = Math.log(2.0);
    private static float[] entropyTable = new float[10];
    static
    {
        for (int i=1; i<10; i++)
            entropyTable[i] = (float) log2(i/9.0f);
    }

    public static double log2(double v)
    {
        return Math.log(v) / LOG2;
    }

    /**
     * c moves each threshold from its tight to its loose value: at 50, rmsMin 0.125, rmsMax 0.5,
     * entropyMax 0.8, contrastMin 0.1; at 0 the rms range is empty, so every block is rejected.
     */
    public int classify(float c)
    {
        // Is it worth doing a per pixel-entropy classify?
        final float rmsMin     = meanLowStart     + (c / 100f) * (meanLowEnd - meanLowStart);
        final float rmsMax     = meanHighStart    + (c / 100f) * (meanHighEnd - meanHighStart);
        final float entropyMax = entropyLowStart  + (c / 100f) * (entropyHighEnd - entropyLowStart);
        final float contrastMin = contrastLowStart + (c / 100f) * (contrastHighEnd - contrastLowStart);

        final int CLASS_KVC_D2    = 2;
        final int CLASS_DWAVELETS = 1;

        int key = CLASS_KVC_D2;

        float baseDC = computeRms();
        // computeRms runs first and sets contrast and maxValue; the entropy pass runs only when
        // the cheaper tests pass.
        if (baseDC > rmsMin && contrast < contrastMin && baseDC < rmsMax && quantizedLocalEntropy() < entropyMax)
        {
            key = CLASS_DWAVELETS;
            acceptCount++;
        }
        else
        {
            rejectCount++;
        }

        return key;
    }

    public static float meanLowStart = 0.2f; // tight
    public static float meanLowEnd = 0.05f; // loose

    public static float meanHighStart = 0.2f; // tight
    public static float meanHighEnd = 0.8f; // loose

    public static float entropyLowStart = 0.0f; // tight
    public static float entropyHighEnd = 1.6f;// loose
    
    public static float contrastLowStart = 0.0f; // tight
    public static float contrastHighEnd = 0.2f;// loose

    public static int acceptCount = 0;
    public static int rejectCount = 0;
}
