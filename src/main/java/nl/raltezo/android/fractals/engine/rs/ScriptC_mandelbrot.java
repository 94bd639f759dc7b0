/*
 * Java binding for a RenderScript kernel built from the "mandelbrot" bitcode. Setters push values
 * into script globals by slot index and keep Java copies for the getters. Unlike the Julia
 * binding, it has no cx/cy globals, so maxit sits at slot 5. forEach_mandelbrot runs the kernel
 * over an output-only U8_4 allocation and uses whatever globals were set beforehand.
 */
package nl.raltezo.android.fractals.engine.rs;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.FieldPacker;
import androidx.renderscript.RSRuntimeException;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;
import androidx.renderscript.Short4;

public class ScriptC_mandelbrot extends ScriptC {

    private static final String resourceName = "mandelbrot";

    /**
     * Loads both bitcode variants and creates the elements once, so launches and the maxIterColor
     * setter can reuse them.
     */
    public ScriptC_mandelbrot(RenderScript rs) {
        super(rs, resourceName, mandelbrotBitCode.getBitCode32(), mandelbrotBitCode.getBitCode64());
        elementU8_4 = Element.U8_4(rs);
        elementF64 = Element.F64(rs);
        elementU32 = Element.U32(rs);
    }

    private Element elementU8_4;
    private Element elementF64;
    private Element elementU32;

    private Allocation colors;
    private Short4 maxIterColor;
    private double xStart;
    private double yStart;
    private double stepI;
    private long maxit;

    private FieldPacker fpF64;
    private FieldPacker fpU32;
    private FieldPacker fpU8_4;

    /**
     * Slots must follow the script's global order; they differ from the Julia binding, where cx
     * and cy take slots 4 and 5.
     */
    private static final int varIdxColors = 0;
    private static final int varIdxMaxIterColor = 1;
    private static final int varIdxXStart = 2;
    private static final int varIdxYStart = 3;
    private static final int varIdxStepI = 4;
    private static final int varIdxMaxit = 5;

    // colors getter and setter for allocation 'colors'
    public void bind_colors(Allocation alloc) {
        // The Java field only backs get_colors; bindAllocation links the allocation to the script,
        // and null detaches it.
        colors = alloc;
        if(alloc == null) {
            bindAllocation(null, varIdxColors);
        } else {
            bindAllocation(colors, varIdxColors);
        }
    }
    public Allocation get_colors() {
        return colors;
    }

    public synchronized void set_maxIterColor(Short4 v) {
        maxIterColor = v;
        // A four-byte packer holds exactly the four unsigned bytes, sent as a single U8_4 element.
        FieldPacker fp = new FieldPacker(4);
        fp.addU8(v);
        int[] dims = new int[] {1};
        setVar(varIdxMaxIterColor, fp, elementU8_4, dims);
    }

    public Short4 get_maxIterColor() {
        return maxIterColor;
    }

    public FieldID getFieldID_maxIterColor() {
        return createFieldID(varIdxMaxIterColor, null);
    }

    public synchronized void set_x_start(double v) {
        // Pushes the double to the script first, then stores the Java copy returned by
        // get_x_start.
        setVar(varIdxXStart, v);
        xStart = v;
    }

    public double get_x_start() {
        return xStart;
    }

    public FieldID getFieldID_x_start() {
        return createFieldID(varIdxXStart, null);
    }

    public synchronized void set_y_start(double v) {
        setVar(varIdxYStart, v);
        yStart = v;
    }

    public double get_y_start() {
        return yStart;
    }

    public FieldID getFieldID_y_start() {
        return createFieldID(varIdxYStart, null);
    }

    public synchronized void set_step_i(double v) {
        setVar(varIdxStepI, v);
        stepI = v;
    }

    public double get_step_i() {
        return stepI;
    }

    public FieldID getFieldID_step_i() {
        return createFieldID(varIdxStepI, null);
    }

    public synchronized void set_maxit(long v) {
        // Reuses the shared packer after rewinding it with reset; synchronized keeps two callers
        // from interleaving writes into it.
        if (fpU32 != null) {
            fpU32.reset();
        } else {
            fpU32 = new FieldPacker(4);
        }

        // Unsigned 32-bit range needs a long on the Java side; only four bytes are packed.
        fpU32.addU32(v);
        setVar(varIdxMaxit, fpU32);
        maxit = v;
    }

    public long get_maxit() {
        return maxit;
    }

    public FieldID getFieldID_maxit() {
        return createFieldID(varIdxMaxit, null);
    }

    /**
     * Kernel slot number used for both the launch and the KernelID.
     */
    private static final int forEachIdxMandelbrot = 1;

    public KernelID getKernelID_mandelbrot() {
        return createKernelID(forEachIdxMandelbrot, 58, null, null);
    }

    public void forEach_mandelbrot(Allocation aout) {
        forEach_mandelbrot(aout, null);
    }

    public void forEach_mandelbrot(Allocation aout, LaunchOptions sc) {
        // The output element must be compatible with U8_4, or an RSRuntimeException is thrown
        // before any launch.
        if(!aout.getType().getElement().isCompatible(elementU8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // No input allocation; a null sc launches over the full output.
        forEach(forEachIdxMandelbrot, (Allocation) null, aout, null, sc);
    }
}
