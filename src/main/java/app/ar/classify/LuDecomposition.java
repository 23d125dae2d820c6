/*
 * Factors a square matrix once and then solves against it. obtain reuses a pooled instance of the
 * same size or builds one, decompose fills lu and pivot from a, solve reads them, and recycle
 * returns the instance to the pool. decompose must run before solve.
 */
package app.ar.classify;

import java.util.ArrayList;

/**
 * A pooled LU factorisation (partial pivoting) of a square matrix, to solve a * x = b.
 */
public final class LuDecomposition {
    private static final ArrayList<LuDecomposition> pool = new ArrayList<LuDecomposition>();

    private final int n;
    private final double[][] lu;
    private final int[] pivot;

    private LuDecomposition(int n) {
        this.n = n;
        this.lu = new double[n][n];
        this.pivot = new int[n];
    }

    /**
     * Searches from the end of the pool and removes the match, so one instance is never handed out
     * twice; only the pool is locked, not the instances.
     */
    public static LuDecomposition obtain(int n) {
        synchronized (pool) {
            for (int i = pool.size() - 1; i >= 0; i--) {
                if (pool.get(i).n == n) {
                    return pool.remove(i);
                }
            }
        }
        return new LuDecomposition(n);
    }

    public static void recycle(LuDecomposition lu) {
        if (lu != null) {
            synchronized (pool) {
                pool.add(lu);
            }
        }
    }

    /**
     * Factorises a; a singular matrix throws IllegalArgumentException.
     */
    public void decompose(Matrix a) {
        // Copies the first n columns of a's first n rows, so a is left unchanged; pivot starts in
        // identity order.
        for (int i = 0; i < n; i++) {
            System.arraycopy(a.data[i], 0, lu[i], 0, n);
            pivot[i] = i;
        }
        for (int k = 0; k < n; k++) {
            int p = k;
            for (int i = k + 1; i < n; i++) {
                if (Math.abs(lu[i][k]) > Math.abs(lu[p][k])) {
                    p = i;
                }
            }
            // Only an exactly zero pivot throws, which with partial pivoting means every entry
            // from row k down in column k is zero.
            if (lu[p][k] == 0.0) {
                throw new IllegalArgumentException("matrix is singular.");
            }
            if (p != k) {
                double[] row = lu[p];
                lu[p] = lu[k];
                lu[k] = row;
                int t = pivot[p];
                pivot[p] = pivot[k];
                pivot[k] = t;
            }
            // Afterwards lu holds L below the diagonal (its unit diagonal is not stored) and U on
            // and above it; for a = [[0,1],[2,3]] the rows swap, pivot becomes [1,0] and lu =
            // [[2,3],[0,1]].
            for (int i = k + 1; i < n; i++) {
                lu[i][k] /= lu[k][k];
                for (int j = k + 1; j < n; j++) {
                    lu[i][j] -= lu[i][k] * lu[k][j];
                }
            }
        }
    }

    /**
     * x = a^-1 * b, column by column, for the a given to decompose.
     */
    public void solve(Matrix x, Matrix b) {
        // Forward substitution reads b in pivot order, then back substitution divides by U's
        // diagonal; with the example above and b = [1,5], y becomes [5,1] and x = [1,1].
        double[] y = new double[n];
        for (int c = 0; c < b.cols; c++) {
            for (int i = 0; i < n; i++) {
                double v = b.data[pivot[i]][c];
                for (int j = 0; j < i; j++) {
                    v -= lu[i][j] * y[j];
                }
                y[i] = v;
            }
            for (int i = n - 1; i >= 0; i--) {
                double v = y[i];
                for (int j = i + 1; j < n; j++) {
                    v -= lu[i][j] * y[j];
                }
                y[i] = v / lu[i][i];
                x.data[i][c] = y[i];
            }
        }
    }
}
