package com.t4l.math;

/**
 * Solves systems of linear equations.
 */
public class Equations {

	/**
	 * Solves the n equations held in an n by n+1 augmented matrix, in place, by Gauss-Jordan
	 * elimination: afterwards row i reads 0 .. 1 .. 0 | x_i, so the answer for the i-th unknown
	 * is m[i][n]. With pivot true the largest remaining entry of each column is used as the
	 * pivot, which keeps rounding errors small; without, the diagonal is. Throws an
	 * ArithmeticException when a pivot is 0.
	 */
	public static void solve(double[][] m, boolean pivot) {
		// For example, {{2,1,5},{1,3,5}} becomes {{1,0,2},{0,1,1}}: the unknowns are 2 and 1.
		int n = m.length;
		for (int col = 0; col < n; col++) {
			int best = col;
			if (pivot) {
				for (int row = col + 1; row < n; row++) {
					if (Math.abs(m[row][col]) > Math.abs(m[best][col]))
						best = row;
				}
			}
			// Only an exact 0 stops the solve; very small pivots go on.
			if (m[best][col] == 0)
				throw new ArithmeticException("The equations have no single solution.");
			// Without pivoting, best equals col and the swap changes nothing.
			double[] t = m[col];
			m[col] = m[best];
			m[best] = t;

			double p = m[col][col];
			// Starts at col because the entries to its left are already 0 in every row.
			for (int k = col; k <= n; k++)
				m[col][k] /= p;
			for (int row = 0; row < n; row++) {
				if (row == col)
					continue;
				double f = m[row][col];
				if (f == 0)
					continue;
				for (int k = col; k <= n; k++)
					m[row][k] -= f * m[col][k];
			}
		}
	}
}
