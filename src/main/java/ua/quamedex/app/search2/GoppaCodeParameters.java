/*
 * Builds two derived tables at construction from the field and the Goppa polynomial g(x): a
 * bit-packed parity-check matrix with one column per field element, and the inverse of the matrix
 * that squares polynomials modulo g(x). The parity-check part evaluates g at every field element,
 * forms scaled powers of each element, mixes them with the coefficients of g and packs their bits
 * into words. The squaring part reduces each x^(2i) modulo g(x) by long division and inverts the
 * result by Gauss-Jordan elimination. The other fields are stored as given.
 */
package ua.quamedex.app.search2;

/**
 * Parameters of a Goppa code.
 */
public final class GoppaCodeParameters extends NamedFlaggedBase
{
    /** Generated code length */
    public final int n;

    /** Generated code dimension */
    public final int k;

    /** This code uses arithmetic in this finite field */
    public final GaloisField field;

    /** The Goppa polynomial */
    public final FieldPolynomial goppaPoly;

    public final CodeEncoder encoder;

    /** The bit-packed parity-check matrix H^T */
    public final int[][] hT;

    /** The inverse of the squaring matrix modulo g(x) */
    public final FieldPolynomial[] squaringMatrixInverse;

    public GoppaCodeParameters(final int n, final int k, final GaloisField field,
        final FieldPolynomial gp, final CodeEncoder encoder, final String flavorText)
    {
        super(flavorText, true);
        this.n = n;
        this.k = k;
        this.field = field;
        this.goppaPoly = gp;
        this.encoder = encoder;
        
        // Compute elements of the syndrome computation matrix
        final int elements = 1 << field.degree;
        final int[] gpCoeffs = gp.coefficients;
        // gpDeg is the index of the top coefficient; a zero top coefficient sets it to -1, and the
        // array sizes below then throw NegativeArraySizeException.
        int gpDeg = gpCoeffs.length - 1;
        if (gpCoeffs[gpDeg] == 0) {
            gpDeg = -1;
        }
        int[][] powers = new int[gpDeg][elements];
        int[][] h = new int[gpDeg][elements];
        
        // Compute y[0][j] = (g(j))^(-1), where g(x) is the Goppa polynomial
        for (int j = 0; j < elements; j++) {
            int alphaToj = j;
            int eval_j = gp.coefficients[gp.degree];
            for (int i = gp.degree - 1; i >= 0; i--) {
                eval_j = TzDiagnosticsUtil.gfMultiply(eval_j, alphaToj, gp.field.polynomial);
                eval_j ^= gp.coefficients[i];
            }
            h[0][j] = field.inverse(eval_j);
        }
        // Compute y[i][j] = alpha^j * y[i-1][j] for all i
        for (int i = 1; i < gpDeg; i++) {
            for (int j = 0; j < elements; j++) {
                h[i][j] = TzDiagnosticsUtil.gfMultiply(h[i-1][j], j, field.polynomial);
            }
        }
        
        // Compute z[i][j] = sum_{l=0}^{i}(g_{n+l-i} * y[l][j])
        for (int i = 0; i < gpDeg; i++) {
            for (int j = 0; j < elements; j++) {
                for (int l = 0; l <= i; l++) {
                    powers[i][j] ^= TzDiagnosticsUtil.gfMultiply(h[l][j], gp.getCoeff(gpDeg+l-i), field.polynomial);
                }
            }
        }
        
        // Compute H^t = x^t * z
        // where (x^t)[i][j] = alpha^(i*j) = (alpha^i)^j and (z)[i][j] = (g_{i+1} * y_j)^i
        int[][] hT = new int[gpDeg * field.degree][(elements + 31) >>> 5];
        for (int j = 0; j < elements; j++) {
            int hTindex = j >>> 5;
            int ijth = 1 << (j & 31);
            // Compute the j-th column of H^T
            for (int i = 0; i < gpDeg; i++) {
                int z = powers[i][j];
                // Insert the bits of each element into H^t
                for (int b = 0; b < field.degree; b++) {
                    if (((z >>> b) & 1) != 0) {
                        hT[(i+1)*field.degree-b-1][hTindex] ^= ijth;
                    }
                }
            }
        }
        
        // Drop possible padding bits from the last word of each row of H
        int[] firstRow = hT[0];
        if (firstRow.length != (elements + 31) >> 5) {
            throw new ArithmeticException("Int array does not match given number of columns.");
        }
        // Masks off the bits past the last column. With 16 columns, usedBits is 16 and the mask
        // keeps the low 16 bits; a multiple of 32 keeps the whole word.
        int usedBits = elements & 0x1f;
        int lastWordMask = usedBits == 0 ? -1 : (1 << usedBits) - 1;
        for (int row = 0; row < hT.length; row++) {
            hT[row][firstRow.length - 1] &= lastWordMask;
        }
        this.hT = hT;

        int deg = gpCoeffs.length - 1;
        if (gpCoeffs[gpCoeffs.length - 1] == 0) {
            deg = -1;
        }
        FieldPolynomial[] ret = new FieldPolynomial[deg];
        // Squares x^(2i) of degree below that of g(x) need no reduction
        int l_n = deg >> 1;
        for (int i = 0; i < l_n; i++) {
            int[] monomial = new int[(i << 1) + 1];
            monomial[i << 1] = 1;
            ret[i] = new FieldPolynomial(field, monomial);
        }
        // Reduce the remaining squares x^(2i) modulo g(x)
        for (int i = l_n; i < deg; i++) {
            int[] monomial = new int[(i << 1) + 1];
            monomial[i << 1] = 1;
            FieldPolynomial dividend = new FieldPolynomial(field, monomial);
            int[] dividendCoeffs = dividend.coefficients;
            int[] divisorCoeffs = gp.coefficients;
            int divisorDeg = FieldPolynomial.degreeOf(divisorCoeffs);
            if (divisorDeg == -1) {
                throw new ArithmeticException("Division by zero");
            }
            int[] remainder = new int[dividendCoeffs.length];
            int headDeg = FieldPolynomial.degreeOf(divisorCoeffs);
            int headInverse = field.inverse(headDeg == -1 ? 0 : divisorCoeffs[headDeg]);
            System.arraycopy(dividendCoeffs, 0, remainder, 0, dividendCoeffs.length);
            // Long division: each step cancels the top term of the remainder by adding factor *
            // x^shift * g, which equals subtracting in characteristic two, until its degree drops
            // below that of g. Only the remainder is kept.
            while (divisorDeg <= FieldPolynomial.degreeOf(remainder)) {
                int remDeg = FieldPolynomial.degreeOf(remainder);
                int factor = TzDiagnosticsUtil.gfMultiply(remDeg == -1 ? 0 : remainder[remDeg], headInverse, field.polynomial);
                int shift = FieldPolynomial.degreeOf(remainder) - divisorDeg;
                int divisorTop = FieldPolynomial.degreeOf(divisorCoeffs);
                int[] shifted;
                if (divisorTop == -1) {
                    shifted = new int[1];
                } else {
                    shifted = new int[divisorTop + shift + 1];
                    System.arraycopy(divisorCoeffs, 0, shifted, shift, divisorTop + 1);
                }
                remainder = dividend.addCoefficients(dividend.multiplyCoefficients(shifted, factor), remainder);
            }
            ret[i] = new FieldPolynomial(field, remainder);
        }

        // Invert the squaring matrix by Gauss-Jordan elimination;
        // `diag` starts as the identity and ends as the inverse
        FieldPolynomial[] coeffs = new FieldPolynomial[deg];
        int last = deg - 1;
        // The coefficient arrays are copied because the elimination below rewrites them in place.
        for (int i = last; i >= 0; i--) {
            FieldPolynomial source = ret[i];
            FieldPolynomial copy = new FieldPolynomial();
            copy.field = source.field;
            copy.degree = source.degree;
            int[] sourceCoeffs = source.coefficients;
            int[] copiedCoeffs = new int[sourceCoeffs.length];
            System.arraycopy(sourceCoeffs, 0, copiedCoeffs, 0, sourceCoeffs.length);
            copy.coefficients = copiedCoeffs;
            coeffs[i] = copy;
        }
        FieldPolynomial[] diag = new FieldPolynomial[deg];
        // diag[i] is the monomial x^i, that is, row i of the identity.
        for (int i = last; i >= 0; i--) {
            FieldPolynomial unit = new FieldPolynomial();
            unit.field = field;
            unit.degree = i;
            unit.coefficients = new int[i + 1];
            unit.coefficients[i] = 1;
            diag[i] = unit;
        }

        for (int i = 0; i < deg; i++) {
            // Each column in P^T is assumed to have a non-zero (i,i)-th element
            if (coeffs[i].getCoeff(i) == 0) {
                boolean foundRow = false;
                // Find a column such that the (i,i)-th element is != 0
                for (int j = i + 1; j < deg && !foundRow; j++) {
                    // Swap the i-th and j-th column
                    if (coeffs[j].getCoeff(i) != 0) {
                        FieldPolynomial tempCoeff = coeffs[i];
                        coeffs[i] = coeffs[j];
                        coeffs[j] = tempCoeff;
                        tempCoeff = diag[i];
                        diag[i] = diag[j];
                        diag[j] = tempCoeff;
                        foundRow = true;
                    }
                }
                // Without a nonzero entry in column i at or after position i, the matrix is
                // singular and construction fails.
                if (!foundRow) {
                    throw new ArithmeticException("Squaring matrix is not invertible.");
                }
            }
            // Scale the current row s.t. the (i,i)-th element is 1
            int invElemII = field.inverse(coeffs[i].getCoeff(i));
            FieldPolynomial pivot = coeffs[i];
            // The inverse must lie in the field before both the pivot and its diag partner are
            // scaled by it, which keeps the pair in step.
            if (!pivot.field.contains(invElemII)) {
                throw new ArithmeticException("Not an element of the finite field this polynomial is defined over.");
            }
            pivot.coefficients = pivot.multiplyCoefficients(pivot.coefficients, invElemII);
            pivot.updateDegree();
            FieldPolynomial pivotDiag = diag[i];
            if (!pivotDiag.field.contains(invElemII)) {
                throw new ArithmeticException("Not an element of the finite field this polynomial is defined over.");
            }
            pivotDiag.coefficients = pivotDiag.multiplyCoefficients(pivotDiag.coefficients, invElemII);
            pivotDiag.updateDegree();
            // Eliminate in column i
            for (int j = 0; j < deg; j++) {
                if (j != i) {
                    // Each other row with a nonzero entry in column i gets entry times the pivot
                    // row added, which clears that entry because x + x = 0; doing the same on diag
                    // records the step in the inverse.
                    int entry = coeffs[j].getCoeff(i);
                    if (entry != 0) {
                        FieldPolynomial rowI = coeffs[i];
                        GaloisField rowField = rowI.field;
                        if (!rowField.contains(entry)) {
                            throw new ArithmeticException("Not an element of the finite field this polynomial is defined over.");
                        }
                        FieldPolynomial multCoeff = new FieldPolynomial(rowField,
                                rowI.multiplyCoefficients(rowI.coefficients, entry));
                        FieldPolynomial diagI = diag[i];
                        GaloisField diagField = diagI.field;
                        if (!diagField.contains(entry)) {
                            throw new ArithmeticException("Not an element of the finite field this polynomial is defined over.");
                        }
                        FieldPolynomial multDiag = new FieldPolynomial(diagField,
                                diagI.multiplyCoefficients(diagI.coefficients, entry));
                        FieldPolynomial target = coeffs[j];
                        target.coefficients = target.addCoefficients(target.coefficients, multCoeff.coefficients);
                        target.updateDegree();
                        FieldPolynomial targetDiag = diag[j];
                        targetDiag.coefficients = targetDiag.addCoefficients(targetDiag.coefficients, multDiag.coefficients);
                        targetDiag.updateDegree();
                    }
                }
            }
        }
        // Once every column has been pivoted, coeffs has become the identity and diag holds the
        // inverse.
        this.squaringMatrixInverse = diag;
    }
}
