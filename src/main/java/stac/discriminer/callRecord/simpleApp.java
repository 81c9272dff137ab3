/*
 * Uses Javassist to splice calls to Stack into loaded classes: on method entry, before two-operand
 * compare branches, at basic-block starts, and Stack.print on exit from chosen methods. The
 * constructor fixes the options once; transform runs per class, skips excluded prefixes and
 * rewrites each declared method, handing branch and block snippets to insertByteCodeBefore, which
 * compiles them against the method's own locals. Returning null leaves a class as loaded.
 */
package stac.discriminer.callRecord;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.Bytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.Descriptor;
import javassist.bytecode.Mnemonic;
import javassist.bytecode.Opcode;
import javassist.bytecode.analysis.ControlFlow;
import javassist.compiler.CompileError;
import javassist.compiler.Javac;

public class simpleApp implements ClassFileTransformer {

	/**
	 * Class-name prefixes left unchanged; a class whose dotted name starts with any entry gets
	 * null back.
	 */
	String [] doNotConsider;
	String [] lastMethods;
	
	boolean isMethod;
	boolean isCondition;
	boolean isBasiBlock;
	
	public simpleApp(String noInclude, String lastCalls, boolean method, boolean condition, boolean bb) {
		// Dash-separated lists are split, so "com.a-org.b" gives two prefixes, while "com.a"
		// becomes a one-element array.
		if (noInclude.contains("-"))
			doNotConsider = noInclude.split("-");
		else {
			doNotConsider = new String[1];
			doNotConsider[0] = noInclude;
		}
		
		if (lastCalls.contains("-"))
			lastMethods = lastCalls.split("-");
		else {
			lastMethods = new String[1];
			lastMethods[0] = lastCalls;
		}
		
		isMethod = method;
		isCondition = condition;
		isBasiBlock = bb;
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {

		ClassPool cp = ClassPool.getDefault();
		// The JVM passes internal names with slashes, so they are converted to dotted form to
		// match the prefixes below and to embed in the logging snippets.
		className = className.replace("/", ".");
		
		// The recorder's own classes and core library packages are never rewritten, so Stack and
		// this transformer get no calls back into Stack.
		if (className.equals("stac.discriminer.callRecord.simpleApp")
			|| className.equals("stac.discriminer.callRecord.Stack")
			|| className.startsWith("javassist")
			|| className.startsWith("java.lang")
			|| className.startsWith("sun.launcher.LauncherHelper")
			|| className.startsWith("sun.nio.ch")
			|| className.startsWith("java.util")
			|| className.startsWith("java.io")
			|| className.startsWith("java.nio")
			|| className.startsWith("sun.misc")
			|| className.startsWith("sun.usagetracker")
			|| className.startsWith("java.math")
			|| className.startsWith("java.net"))
			return null;
		
		for(String cl : doNotConsider){
			if (className.startsWith(cl))
				return null;
		}
		   
		try {
			// Lets the snippets name Stack without its package.
			cp.importPackage("stac.discriminer.callRecord");

			CtClass ct = cp.makeClass(new ByteArrayInputStream(classfileBuffer));

			CtMethod[] declaredMethods = ct.getDeclaredMethods();
			for (CtMethod method : declaredMethods) {
				// One native method leaves the whole class unchanged, even methods already edited
				// in this loop.
				if (Modifier.isNative(method.getModifiers()))
					return null;
				// An abstract method has no body to insert into; the class's other methods still are.
				if (Modifier.isAbstract(method.getModifiers()))
					continue;
		
				if( isMethod )
					method.insertBefore( " { Stack.logMethod(\"" + className + "\" , " + "\"" + method.getName() + "\"" + "); " + "}");
				
				if(isCondition){
					CodeIterator codeIterator = method.getMethodInfo().getCodeAttribute().iterator();
					
					while (codeIterator.hasNext()) {
						int pos = codeIterator.next();
						int opcode = codeIterator.byteAt(pos);
						
						// two-operand compare branches: if_icmpeq .. if_acmpne
						if (opcode == Opcode.IF_ICMPLT || opcode == Opcode.IF_ICMPEQ || opcode == Opcode.IF_ICMPGE || opcode == Opcode.IF_ICMPGT || opcode == Opcode.IF_ICMPLE || opcode == Opcode.IF_ICMPNE || opcode == Opcode.IF_ACMPEQ || opcode == Opcode.IF_ACMPNE) {
							// Source line of the branch, passed to logIF as text along with its
							// mnemonic, e.g. "if_icmpge".
							int line = method.getMethodInfo().getLineNumber(pos);
							
									String code = " { Stack.logIF(\"" + className + "\" , " + "\"" + method.getName() + "\" , " + "\"" + Mnemonic.OPCODE[opcode]
											+ "\" , " + "\"" + line + "\"); " + "}";
									// Placed before the branch, the call runs each time the branch
									// is reached, whichever way it then jumps.
									insertByteCodeBefore(ct, method, code, codeIterator, pos);
						}
					}
				}
				
				if (isBasiBlock) {
					 
					// The block list is rebuilt on every pass because each insertion changes the
					// method's bytecode.
					int len = new ControlFlow(method).basicBlocks().length;
					// The count comes from the unmodified method; index i selects the same ordinal
					// block in the rebuilt list, whose positions reflect earlier insertions.
					for (int i = 0; i < len; i++){
						ControlFlow.Block thisbb = new ControlFlow(method).basicBlocks()[i];
						
						int pos = thisbb.position();
						int line = method.getMethodInfo().getLineNumber(pos);
						// Both the source line and the bytecode offset are logged, so blocks on
						// the same line stay distinct.
						String code =  " { Stack.logBasicBlock(\"" + className + "\" , " + "\"" + method.getName() + "\" , " + "\"" + line + "\" , " + "\"" + pos + "\"); " + "}";
						
						insertByteCodeBefore(ct, method, code, method.getMethodInfo().getCodeAttribute().iterator(), pos);
					}
				}
				
				// Print out the stack when it should.
				boolean printAfterEvery = lastMethods.length == 1 && lastMethods[0].equals("empty");
				if (printAfterEvery)
					method.insertAfter("{ Stack.print(); }", true);
				else {
					for (String m : lastMethods) {
						// Matching is by simple name only, so every overload of a listed name
						// prints.
						if (m.equals(method.getName()))
							method.insertAfter("{ Stack.print(); }", true);
					}
				}

			}

			return ct.toBytecode();
		} catch (Throwable e) {
			// Any failure, including a compile error in an inserted snippet, is printed and the
			// class loads unchanged.
			e.printStackTrace();
		}
		return null;
	}
	
    /**
     * Compiles src in the context of method and splices it into its code before the instruction at
     * pos.
     */
    public static void insertByteCodeBefore(CtClass ct, CtMethod method, String src, CodeIterator ci, int pos)
            throws CannotCompileException, BadBytecode
    {
        Javac jv = new Javac(ct);
        try
        {
            String desc = method.getMethodInfo().getDescriptor();
            CodeAttribute ca = method.getMethodInfo().getCodeAttribute();
            ClassPool cp = method.getDeclaringClass().getClassPool();
            int modifier = method.getModifiers();
            // Registers the parameters, and this for instance methods, so the snippet can use
            // them; nvars is the slot count they take.
            int nvars = jv.recordParams(Descriptor.getParameterTypes(desc, cp), Modifier.isStatic(modifier));
            jv.recordParamNames(ca, nvars);
            jv.recordLocalVariables(ca, 0);
            jv.recordType(Descriptor.getReturnType(method.getMethodInfo().getDescriptor(), method.getDeclaringClass().getClassPool()));
            jv.compileStmnt(src);
            Bytecode b = jv.getBytecode();
            int locals = b.getMaxLocals();
            // The inserted code may need more locals than the method declared, so that limit is
            // only ever raised.
            if(locals > ca.getMaxLocals())
                ca.setMaxLocals(locals);
            // Inserted before the instruction at pos, and jumps to it now reach the inserted code.
            pos = ci.insertAt(pos, b.get());
            // The snippet's own exception handlers, shifted by the returned insertion offset, are
            // added to the method's table.
            ci.insert(b.getExceptionTable(), pos);
            // The inserted code runs on top of what the method already has on its stack there
            // (a branch's operands), so the stack limit is computed again.
            ca.computeMaxStack();
            // Stack maps are rebuilt for newer class files, since the inserted code moves the
            // frames the verifier checks.
            method.getMethodInfo().rebuildStackMapIf6(ct.getClassPool(), ct.getClassFile2());
        }
        catch(NotFoundException e)
        {
            throw new CannotCompileException(e);
        }
        catch(CompileError e)
        {
            throw new CannotCompileException(e);
        }
    }

}
