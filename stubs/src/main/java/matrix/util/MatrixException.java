// Stand-in for the PLM platform: the kernel's checked exception.
package matrix.util;

public class MatrixException extends Exception {

    private static final long serialVersionUID = 1L;

    public MatrixException(String message) {
        super(message);
    }
}
