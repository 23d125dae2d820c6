/*
 * Dense double matrix backed by a row-major array, offering the sizes used by a five-state filter,
 * element access, fill, deep copy, product and a single-line text form. The fields are public and
 * the array constructor keeps the caller's array, so outside writes change the matrix.
 */
package app.ar.classify;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class Matrix implements Serializable, Cloneable {
    public double[][] data;
    public int rows, cols;

    public Matrix(int r, int c) {
        rows = r;
        cols = c;
        data = new double[r][c];
    }

    /**
     * A matrix of the Kalman filter's five state rows and the given number of columns.
     */
    public Matrix(int c) {
        this(5, c);
    }

    /**
     * The filter's 5x5 matrix.
     */
    public static Matrix create() {
        return new Matrix(5, 5);
    }

    public final void fill(double v) {
        for (double[] row : data) {
            java.util.Arrays.fill(row, v);
        }
    }

    /**
     * Rejects ragged input; an empty outer array throws on arr[0] before the check.
     */
    public Matrix(double[][] arr) {
        rows = arr.length;
        cols = arr[0].length;
        for (int i=0; i<rows; i++) {
            if (arr[i].length != cols) {
                throw new IllegalArgumentException("All rows must have the same length.");
            }
        }
        data = arr;
    }

    /**
     * Always 4x4 whatever the length of v. v[0] to v[3] go on the diagonal, so v needs at least
     * four entries, and any extra ones are ignored.
     */
    public static Matrix diagonal(double[] v) {
        int i, j, n = 4;
        Matrix r = new Matrix(n, n);
        double[][] a = r.data;
        for (i=0; i<n; i++) {
            for (j=0; j<n; j++) {
                a[i][j] = (i==j) ? v[i] : 0;
            }
        }
        return r;
    }

    /**
     * Deep copy: a new array of the same size, filled element by element.
     */
    @Override
    public final Object clone() {
        int i, j;
        Matrix t = this;
        Matrix r = new Matrix(t.rows, t.cols);
        double[][] a = r.data;
        for (i=0; i<t.rows; i++) {
            for (j=0; j<t.cols; j++) {
                a[i][j] = t.data[i][j];
            }
        }
        return r;
    }

    public final double get(int r, int c) {
        return data[r][c];
    }

    public final void set(int r, int c, double v) {
        data[r][c] = v;
    }

    /**
     * Copies column i of s into z once, then takes the dot product of every row of this with it.
     * For example, [[1,2]] times [[3],[4]] gives [[11]].
     */
    public final Matrix multiply(Matrix s) {
        if (s.rows != cols)
            throw new IllegalArgumentException("Matrix inner dimensions must agree.");
        Matrix r = new Matrix(rows, s.cols);
        double[][] a = r.data;
        int i, j, k;
        double[] z = new double[cols];
        for (i=0; i<s.cols; i++) {
            for (j=0; j<cols; j++)
                z[j] = s.data[j][i];
            for (j=0; j<rows; j++) {
                double[] m = data[j];
                double v = 0;
                for (k=0; k<cols; k++) {
                    v += m[k] * z[k];
                }
                a[j][i] = v;
            }
        }
        return r;
    }

    /**
     * Writes all cells row by row on one line, with two decimals and US symbols. Every formatted
     * value has at least four characters, so l is always 1 and each value after the first gets one
     * space: [[1,2.5],[3,4]] gives "1.00 2.50 3.00 4.00".
     */
    public final String format() {
        DecimalFormat df = new DecimalFormat();
        df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
        df.setMinimumIntegerDigits(1);
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        df.setGroupingUsed(false);
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<rows; i++) {
            for (int j=0; j<cols; j++) {
                String k = df.format(data[i][j]);
                int l = Math.max(1, 2 - k.length());
                int n;
                for (n = 0; n < l; n++) {
                    if (i != 0 || j != 0) {
                        sb.append(' ');
                    }
                }
                sb.append(k);
            }
        }
        return sb.toString();
    }
}
