/*
 * In-place forward discrete Fourier transform of a complex signal held as separate real and
 * imaginary arrays, left unnormalized. It checks that both arrays have the same power-of-two
 * length, fills shared cos/sin tables for that length, reorders elements by bit-reversed index,
 * then runs butterfly stages of doubling size.
 */
package app.ar.classify;

public final class Fft {
    
    public static void fft(double[] real, double[] imag) {
        final int n;
        if ((n = real.length) != imag.length) throw new IllegalArgumentException("Mismatched lengths");
        // levels is log2(n); a zero length gives levels −1, and 1 << −1 is Integer.MIN_VALUE, so
        // it is rejected as not a power of 2.
        final int levels = 31 - Integer.numberOfLeadingZeros(n);
        if ((1 << (levels)) != n) throw new IllegalArgumentException("Length is not a power of 2");
        
        if (Fft.sinTable == null || Fft.sinTable.length != (n / 2)) {
            Fft.cosTable = new double[n / 2];
            Fft.sinTable = new double[n / 2];

            for (int i = 0; i < (n / 2); i++) {
                Fft.cosTable[i] = Math.cos((2 * Math.PI * i) / (n));
                Fft.sinTable[i] = Math.sin((2 * Math.PI * i) / n);
            }
        }

        for (int i = 0; i < n; i++) {
            final int other;
            // For n = 8 (levels 3), index 1 (001) swaps with 4 (100) and 3 (011) with 6 (110); the
            // other > i test makes each pair swap only once.
            if ((other = Integer.reverse(i) >>> (32 - levels)) > i) {
                double temp = real[i];
                real[i] = real[other];
                real[other] = temp;
                temp = imag[i];
                imag[i] = imag[other];
                imag[other] = temp;
            }
        }

        // Cooley-Tukey decimation-in-time radix-2 FFT
        int halfsize = 1;
        for (int size = 2; size <= n; size *= 2) {
            // tskip strides the tables so ktable = (j − i)·n/size gives the angle 2π(j − i)/size;
            // term1 and term2 multiply the odd element by e^(−iθ).
            final int tskip = n / size;
            for (int i = 0; i < n; i += size) {
                for (int j = i, ktable = 0; j < i + halfsize; j++, ktable += tskip) {
                    final int other = j + halfsize;
                    final double term1 = real[other] * Fft.cosTable[ktable] + imag[other] * Fft.sinTable[ktable];
                    final double term2 = -real[other] * Fft.sinTable[ktable] + imag[other] * Fft.cosTable[ktable];

                    real[other] = real[j] - term1;
                    imag[other] = imag[j] - term2;
                    real[j] += term1;
                    imag[j] += term2;

                }
            }
            // Stops before size *= 2 could overflow int when n is 2^30.
            if (size == n) {
                break;
            }
            halfsize = size;
        }
    }

    // Lookup tables. Only need to recompute when size of FFT changes
    private static double[] cosTable;
    private static double[] sinTable;
}
