/*
 * Tracks one Java source file and fans parse, reconcile, refactor and lifecycle events out to the
 * processors of the parsers that handle it. Each processor is backed by a property container
 * stored under its parser's ID inside this file's container. The constructor compares the
 * container's parsed stamp with the file's modification stamp. When they match, stored containers
 * are reused and restoreState lets processors rebuild from them; otherwise fresh containers are
 * attached. While the file is edited, reconcile clones the container and listens to the
 * working-copy buffer, and when that buffer closes bufferChanged swaps the clone back in. Problems
 * reported by processors are gathered per run and handed to the build or reconcile context.
 */
package com.zaltenex.java.parser;

import com.zaltenex.java.JavaManager;
import com.zaltenex.java.JavaSource;
import com.zaltenex.java.MethodLookup;
import com.zaltenex.java.StringLiteralToDesignerProp;
import com.zaltenex.java.parser.type.TypeFileProcessor;
import com.zaltenex.java.problem.JavaProblem;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.project.ProjectRootPropCnr;
import com.zaltenex.prop.DesignerProp;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.BufferChangedEvent;
import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jdt.core.IBufferChangedListener;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaElementDelta;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IOpenable;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.compiler.BuildContext;
import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.core.compiler.ReconcileContext;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class ParsedJavaSource extends JavaSource implements IBufferChangedListener
{
	/**
	 * Shared zero-length array used when no parser handles the file and after dispose, so loops
	 * over the processors never meet null.
	 */
	private static final JavaSourceFileProcessor< ? >[] emptyProcessors = new JavaSourceFileProcessor[0];

	// =====================================
	// members
	// =====================================

	// Container: is valid and represents the ParsedStamp
	private ParsedJavaSourceContainer container;
	/**
	 * Snapshot of the container taken on the first reconcile of an open working copy.
	 * bufferChanged puts it back when the buffer closes, and dispose discards it. A non-null value
	 * means the buffer listener is registered.
	 */
	private ParsedJavaSourceContainer containerClone;
	/**
	 * Kept in the order the parsers were passed to the constructor. That order decides which
	 * processor answers first in validateClassProcessors, validateMethodProcessors and
	 * getTypeFileProcessor.
	 */
	private JavaSourceFileProcessor< ? >[] processors;
	/**
	 * True when the stored stamp matched and every processor found its stored container. parse
	 * also sets it once all processors have run.
	 */
	private boolean valid;
	/**
	 * Set once parse has run all processors. The move, remove, refactor and reconcile paths
	 * forward to processors only when this or restored is true.
	 */
	private boolean parsed;
	/**
	 * Set only when restoreState finished without a processor failing.
	 */
	private boolean restored;
	/**
	 * Working-copy buffer this object listens to. It is non-null only between reconcile
	 * registering the listener and either the buffer closing or dispose.
	 */
	private IBuffer buffer;
	/**
	 * Lazily built character form of the file's full path, stamped on each added problem. It is
	 * reset on move and remove because the path changes.
	 */
	private char[] fileNameChars;
	/**
	 * Problems of the processor currently running, or null when there are none. It is reset before
	 * each processor's parse or reconcile and handed to the context afterwards.
	 */
	private List< CategorizedProblem > problems;
	/**
	 * Maps string literal ranges to designer props. Access is guarded by the list's own monitor,
	 * not by this object's lock.
	 */
	private ArrayList< StringLiteralToDesignerProp > designerPropPositions = new ArrayList< StringLiteralToDesignerProp >();
	/**
	 * Set by any add or removeAllProblems call. reconcile writes problems back only when this is
	 * true, so a processor that touches nothing leaves the existing markers of its type alone.
	 */
	private boolean problemsChanged;

	/**
	 * Keys are IMethod or IMethodBinding instances, mixed in one map. The map is emptied through
	 * clearCache after parse, before each processor's reconcile and after reconcile, so entries do
	 * not carry over between runs.
	 */
	final private HashMap< Object, String > signatureCache = new HashMap< Object, String >();

	// =====================================
	// static
	// =====================================

	private static boolean isDebug()
	{
		return JavaManager.DEBUG;
	}

	/**
	 * A level of 0 from the context falls back to getAST8; any other level is requested directly,
	 * e.g. level 8 calls getAST(8).
	 */
	private static CompilationUnit getCompilationUnit(ReconcileContext ctx) throws Exception
	{
		int astLevel = ctx.getASTLevel();

		if (astLevel == 0)
		{
			return ctx.getAST8();
		}
		else
		{
			return ctx.getAST(astLevel);
		}
	}

	public ParsedJavaSource(IFile sourceFile, ModuleModel module, ParsedJavaSourceContainer container,
			ArrayList< IJavaSourceParser< ? >> parsers)
	{
		// Each parser is asked whether it handles the file, and every non-null processor is kept.
		// If the stamps differ, each processor gets a fresh container. If they match but a
		// parser's container is missing or the file is not a compilation unit, valid turns false.
		// From then on that processor and every later one get fresh containers, while earlier ones
		// keep the stored state they were initialized with. Example: stored stamp 42 against file
		// stamp 43 means every processor is attached fresh.
		super(sourceFile, module);

		if (JavaManager.DEBUG)
		{
			System.err.println("ParsedJavaSource: New " + sourceFile.getFullPath());
		}

		ArrayList< JavaSourceFileProcessor< ? >> newProcessors = new ArrayList< JavaSourceFileProcessor< ? >>();
		this.container = container;

		debugCheckDisposed();

		// With a disposed container no processor is initialized, the list stays empty and valid
		// ends false below.
		if (!container.isDisposed())
		{
			this.valid = container.getParsedStamp() == sourceFile.getModificationStamp();

			ICompilationUnit compilationUnit = null;

			for (IJavaSourceParser< ? > parser : parsers)
			{
				JavaSourceFileProcessor< ? > processor = parser.isHandled(sourceFile);

				if (processor != null)
				{
					newProcessors.add(processor);

					if (!this.valid)
					{
						attachProcessor(processor);
					}
					else
					{
						String parserID = processor.getEngine().getID();
						GProp< ? > parserContainer = container.getProp(parserID);

						if (parserContainer == null)
						{
							ILog.SEVERE(ParsedJavaSource.class, "File '" + sourceFile.getFullPath()
									+ "' is parsed but parser '" + parserID + "' container is not found");
							this.valid = false;
							attachProcessor(processor);
						}
						else
						{
							// Looked up once, by the first processor that needs it. Its only role
							// here is to confirm that JavaCore sees the file as a compilation
							// unit.
							if (compilationUnit == null)
							{
								IJavaElement javaElement = JavaCore.create(sourceFile);

								if (javaElement instanceof ICompilationUnit)
								{
									compilationUnit = (ICompilationUnit) javaElement;
								}
								else
								{
									ILog.SEVERE(ParsedJavaSource.class, "Java file '" + sourceFile.getFullPath()
											+ "' found, but no compilation unit");

									attachProcessor(processor);
									this.valid = false;
									continue;
								}
							}

							// Reuses the stored container so the processor can read the state from
							// its earlier parse.
							processor.initialize(this, parserContainer);
						}
					}
				}
			}
		}

		// A file no parser handles is never valid, even when its stamps matched. parse also leaves
		// valid false in this case.
		if (newProcessors.isEmpty())
		{
			processors = emptyProcessors;
			valid = false;
		}
		else
		{
			processors = newProcessors.toArray(new JavaSourceFileProcessor[newProcessors.size()]);
		}
	}

	private void debugCheckDisposed()
	{
		// Debug-only check that reports use after the container was disposed. It stays silent
		// while the workbench is closing.
		if (isDebug() && container.isDisposed())
		{
			IWorkbench wb = PlatformUI.getWorkbench();

			if (wb != null && !wb.isClosing())
			{
				System.err.println(Thread.currentThread() + " DISPOSED [container = " + container.isDisposed()
						+ ", ParsedJavaSource " + getSourceFile().getFullPath());
				new Exception().printStackTrace(System.err);
			}
		}
	}

	public synchronized boolean restoreState(ICompilationUnit newCu, IProgressMonitor monitor)
	{
		// Precondition: the constructor found the file valid. Returns false without changing any
		// state if any processor asks for a reparse.
		assert valid : "Not valid";

		int ix = 0;

		// Ensure all processors are parsed, otherwise we should reparse
		// because declarations might have changed
		for (JavaSourceFileProcessor< ? > processor : getJavaSourceFileProcessors())
		{
			if (processor.isReparseRequired())
			{
				return false;
			}
		}

		// Processors restore in order. On the first CoreException valid turns false, the
		// processors before the failing one are re-attached with fresh containers, and each later
		// processor takes the else branch. Example: with three processors where the second throws
		// at ix 1, processors[0] is re-attached and the third is attached by the else branch.
		for (JavaSourceFileProcessor< ? > processor : getJavaSourceFileProcessors())
		{
			if (valid)
			{
				try
				{
					processor.onRestoredState(newCu, monitor);
				}
				catch (CoreException ex)
				{
					ILog.SEVERE(ParsedJavaSource.class, "Processor '" + processor.getEngine().getID()
							+ "' failed restoring state for file '" + sourceFile.getFullPath() + "'", ex);

					valid = false;

					// Re-attach those that processed successfully
					for (int cnt = 0; cnt < ix; cnt++)
					{
						attachProcessor(processors[cnt]);
					}
				}
			}
			else
			{
				attachProcessor(processor);
			}

			ix++;
		}

		restored = valid;

		if (JavaManager.DEBUG)
		{
			System.err.println("ParsedJavaSource.restoreState for '" + getSourceFile().getFullPath() + "', success = "
					+ restored);
		}

		if (!container.isDisposed())
		{
			// The stamp is written whether or not restoring succeeded, so the next comparison for
			// this file is against the current modification stamp.
			container.setParsedStamp(sourceFile.getModificationStamp());
		}

		return restored;
	}

	// =====================================
	// methods
	// =====================================

	/**
	 * Attach a property container for the specified processor.
	 * 
	 * This method should only be called if the Java file does not need to be
	 * parsed.
	 * 
	 * @param processor
	 *            Processor to attach container for. Cannot be null
	 */
	private void attachProcessor(JavaSourceFileProcessor< ? > processor)
	{
		// Attaches a fresh container for one processor. Any old container under the parser's ID is
		// removed first, so a lookup by ID finds only the new one. The tree lock is taken before
		// the container's monitor.
		GProp< ? > propCnr = null;

		synchronized (container.getTreeLock())
		{
			synchronized (container)
			{
				if (!container.isDisposed())
				{
					Atom parserID = Atom.get(processor.getEngine().getID());

					container.removeProp2(parserID); // Get rid of the old one.

					propCnr = processor.createPropertyContainer(this);

					if (propCnr != null)
					{
						try
						{
							// The rename gives the container the parser's ID, so getProp(parserID)
							// in the constructor and in bufferChanged can find it.
							propCnr.renameProp(parserID);
						}
						catch (PropException ignore)
						{
							// should not occur
						}

						container.addProp2(propCnr);
					}
				}
			}
		}

		// Runs outside both locks. It is skipped when the container was disposed or the processor
		// created no container.
		if (propCnr != null)
		{
			processor.initialize(this, propCnr);
		}
	}

	/**
	 * Is this source file up-to-date with the container
	 * 
	 * @return true if up-to-date and the parser queries may be used
	 */
	public synchronized boolean isValid()
	{
		debugCheckDisposed();

		return valid;
	}

	/**
	 * Get array of processors for this file
	 * 
	 * @return Array of processors, empty if this file is not handled
	 */
	public JavaSourceFileProcessor< ? >[] getJavaSourceFileProcessors()
	{
		return processors;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zaltenex.java.JavaSource#dispose()
	 */
	public boolean dispose()
	{
		// The container is detached and disposed even when super.dispose refuses and this method
		// returns false.
		disposeContainer();

		if (!super.dispose())
		{
			return false;
		}

		JavaSourceFileProcessor< ? >[] processors2;
		PropCnr containerClone2;

		// Get copy of processors, so we can dispose of them outside the
		// synchronized scope
		getJavaSourceFileProcessors();

		// Fields are swapped out under the lock, while disposing the clone and the processors
		// happens after the lock is released. Any handler that iterates processors from then on
		// sees the empty array.
		synchronized (this)
		{
			processors2 = processors;
			processors = emptyProcessors;

			IBuffer buff = buffer;
			buffer = null;

			if (buff != null)
			{
				buff.removeBufferChangedListener(this);
			}

			containerClone2 = containerClone;
			containerClone = null;
		}

		if (containerClone2 != null)
		{
			containerClone2.dispose();
		}

		for (JavaSourceFileProcessor< ? > processor : processors2)
		{
			processor.dispose();
		}

		return true;
	}

	/**
	 * Disconnect from container and dispose of it
	 */
	public void disposeContainer()
	{
		// Reads the field once, then removes the container from its parent before disposing it.
		PropCnr localContainer = container;

		if (localContainer != null)
		{
			PropCnr root = localContainer.getParent();

			if (root != null)
			{
				root.removeProp2(localContainer);
			}

			localContainer.dispose();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.zaltenex.java.JavaSource#onJavaSourceRemoved(org.eclipse.core.resources
	 * .IFile)
	 */
	protected synchronized boolean onJavaSourceRemoved(IFile originalName)
	{
		// The path cache and signature cache are cleared before the superclass runs, because the
		// file's path no longer holds.
		fileNameChars = null;
		clearCache();

		if (!super.onJavaSourceRemoved(originalName))
		{
			return false;
		}

		if (restored || parsed)
		{
			// A failure in one processor is logged and the remaining processors are still
			// notified.
			for (JavaSourceFileProcessor< ? > p : getJavaSourceFileProcessors())
			{
				try
				{
					p.onJavaSourceRemoved(originalName);
				}
				catch (Throwable t)
				{
					ILog.SEVERE(ParsedJavaSource.class, "onJavaSourceRemoved source '" + sourceFile.getFullPath()
							+ "' failed for processor '" + p.getEngine().getID() + "'", t);
				}
			}
		}

		// Fires even when no processor was notified because the file was neither parsed nor
		// restored.
		triggerSWTChangeEvent();
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.zaltenex.java.JavaSource#onJavaSourceMoved(org.eclipse.core.resources
	 * .IFile, java.lang.String, java.lang.String)
	 */
	public synchronized void onJavaSourceMoved(IFile newFile, String oldPackageName, String newPackageName)
	{
		debugCheckDisposed();

		fileNameChars = null;
		clearCache();

		// Holds the file from before the move, so each processor receives both the old and the new
		// file.
		IFile current = sourceFile;
		super.onJavaSourceMoved(newFile, oldPackageName, newPackageName);

		if (restored || parsed)
		{
			for (JavaSourceFileProcessor< ? > p : getJavaSourceFileProcessors())
			{
				try
				{
					p.onJavaSourceMoved(current, newFile, oldPackageName, newPackageName);
				}
				catch (Throwable t)
				{
					ILog.SEVERE(ParsedJavaSource.class, "onJavaSourceMoved source '" + sourceFile.getFullPath()
							+ "' failed for processor '" + p.getEngine().getID() + "'", t);
				}
			}
		}

		triggerSWTChangeEvent();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.zaltenex.java.JavaSource#onRefactoringChange(java.lang.String,
	 * java.lang.String, java.lang.String)
	 */
	public void onRefactoringChange(String className, String oldName, String newName)
	{
		debugCheckDisposed();

		super.onRefactoringChange(className, oldName, newName);

		// Forwarded only after parse or restore. Each processor's failure is logged without
		// stopping the others.
		if (restored || parsed)
		{
			for (JavaSourceFileProcessor< ? > p : getJavaSourceFileProcessors())
			{
				try
				{
					p.onRefactoringChange(className, oldName, newName);
				}
				catch (Throwable t)
				{
					ILog.SEVERE(ParsedJavaSource.class, "onRefactoringChange oldFQN '" + className + "' failed for processor '"
							+ p.getEngine().getID() + "'", t);
				}
			}
		}

		triggerSWTChangeEvent();
	}

	public void parse(BuildContext ctx, CompilationUnit cu)
	{
		debugCheckDisposed();

		// The lock is taken per processor rather than around the whole loop, so other synchronized
		// calls can run between processors. If there are no processors, the stamp is written and
		// parsed is set, but valid stays false. The finally block fires the change event even on
		// that early return.
		try
		{
			final JavaSourceFileProcessor< ? >[] processors2;

			synchronized (this)
			{
				if (JavaManager.DEBUG)
				{
					System.err.println(">>>ParsedJavaSource.parse '" + sourceFile.getFullPath() + "', thread = "
							+ Thread.currentThread());
				}

				processors2 = getJavaSourceFileProcessors();

				if (processors2.length == 0)
				{
					container.setParsedStamp(sourceFile.getModificationStamp());
					parsed = true;
					return;
				}
			}

			for (JavaSourceFileProcessor< ? > processor : processors2)
			{
				synchronized (this)
				{
					// parse records whatever problems are non-null; problemsChanged is reset only
					// to keep it consistent with the fresh run.
					problems = null;
					problemsChanged = false;

					try
					{
						// A processor that throws is logged, its problems gathered so far are
						// still recorded, and the loop moves on to the next processor.
						processor.parse(cu);
					}
					catch (Throwable ex)
					{
						ILog.SEVERE(ParsedJavaSource.class,
								"Parse source '" + sourceFile.getFullPath() + "' failed for processor '"
										+ processor.getEngine().getID() + "'", ex);
					}

					if (problems != null)
					{
						// Recorded into the build context, then cleared so the next processor
						// starts with no problems.
						ctx.recordNewProblems(problems.toArray(new CategorizedProblem[problems.size()]));
						problems = null;
					}
				}
			}

			synchronized (this)
			{
				// The stamp, parsed and valid are set only after every processor has run.
				container.setParsedStamp(sourceFile.getModificationStamp());

				parsed = true;
				valid = true;

				clearCache();
			}
		}
		finally
		{
			if (JavaManager.DEBUG)
			{
				System.err.println("<<<ParsedJavaSource.parse '" + sourceFile.getFullPath() + "', thread = "
						+ Thread.currentThread());
			}

			triggerSWTChangeEvent();
		}
	}

	/**
	 * Remove all {@link JavaProblem} instances from this Java source import
	 * 
	 * This is a NOP is no problems have been added
	 */
	public void removeAllProblems()
	{
		// Marks a change only when there was something to remove. In reconcile this makes
		// putProblems write null, which clears that marker type's problems.
		if (problems != null)
		{
			problems = null;
			problemsChanged = true;
		}
	}

	/**
	 * Add problem to for this Java source import
	 * 
	 * @param problem
	 *            The {@link JavaProblem} to add
	 */
	public void addProblem(JavaProblem problem)
	{
		// One character array is shared by every problem of this file until the path cache is
		// reset.
		char[] originatingFileName = fileNameChars;

		if (originatingFileName == null)
		{
			originatingFileName = fileNameChars = sourceFile.getFullPath().toString().toCharArray();
		}

		if (problems == null)
		{
			problems = new ArrayList< CategorizedProblem >();
		}

		problem.setOriginatingFileName(originatingFileName);
		problems.add(problem);
		problemsChanged = true;
	}

	public void addProblems(JavaProblem... problemList)
	{
		// An empty argument list does nothing, and problemsChanged stays as it was.
		if (problemList.length > 0)
		{
			char[] originatingFileName = fileNameChars;

			if (originatingFileName == null)
			{
				originatingFileName = fileNameChars = sourceFile.getFullPath().toString().toCharArray();
			}

			if (problems == null)
			{
				problems = new ArrayList< CategorizedProblem >();
			}

			for (JavaProblem problem : problemList)
			{
				problem.setOriginatingFileName(originatingFileName);
				problems.add(problem);
			}

			problemsChanged = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.jdt.core.ICompilationUnitProcessor#reconcile(org.eclipse.
	 * jdt.core.compiler.ReconcileContext)
	 */
	public void reconcile(ReconcileContext ctx)
	{
		debugCheckDisposed();

		// Filtering rules: once parsed, a null delta or a delta without F_CONTENT returns early. A
		// file that was only restored skips that filter, and a file neither parsed nor restored
		// returns immediately.
		final boolean debugReconcile = isDebug();
		final long t0 = System.nanoTime();

		if (debugReconcile)
		{
			System.err.println("\n--> " + Thread.currentThread() + "  --> reconcile BEGIN");
		}

		try
		{
			synchronized (this)
			{
				if (this.parsed)
				{
					IJavaElementDelta delta = ctx.getDelta();

					if (delta == null)
					{
						return;
					}

					int flags = delta.getFlags();

					if ((flags & IJavaElementDelta.F_CONTENT) == 0)
					{
						return;
					}
				}

				if (this.parsed || this.restored)
				{
					// The clone is taken only once per open buffer, when the working copy's
					// openable is open. If the buffer comes back null, the method logs and returns
					// before any clone is made.
					if (containerClone == null)
					{
						ICompilationUnit workingCopy = ctx.getWorkingCopy();
						IOpenable ci = workingCopy.getOpenable();

						if (ci != null && ci.isOpen())
						{
							try
							{
								assert buffer == null : "Buffer is not null";

								buffer = ctx.getWorkingCopy().getBuffer();

								if (buffer == null)
								{
									ILog.SEVERE(ParsedJavaSource.class, "Failed reconcile.getBuffer: buffer is null");
									return;
								}

								if (isDebug())
								{
									System.err.println("////////////////////// reconcile: begin listener for close, thread = "
											+ Thread.currentThread());
								}

								buffer.addBufferChangedListener(this);
								containerClone = container.clone();
							}
							catch (JavaModelException ex)
							{
								ILog.SEVERE(ParsedJavaSource.class, "Failed reconcile.getBuffer", ex);
								return;
							}
						}
					}
				}
				else
				{
					return;
				}
			}

			if (isDebug())
			{
				System.err.println(">>> ParsedJavaSource.reconcile: File " + sourceFile.getFullPath() + " classes # "
						+ getJavaClassCount());
			}

			CompilationUnit cu = null;

			// The AST is built lazily for the first processor and then shared by the rest. If it
			// cannot be obtained, that processor is skipped and the next one retries.
			for (JavaSourceFileProcessor< ? > processor : getJavaSourceFileProcessors())
			{
				if (cu == null)
				{
					long t2 = System.nanoTime();

					try
					{
						try
						{
							// Any exception from the level-specific call falls back to getAST8. A
							// JavaModelException from that fallback reaches the outer catch.
							cu = getCompilationUnit(ctx);
						}
						catch (Exception ex)
						{
							cu = ctx.getAST8();
						}

						if (cu == null)
						{
							ILog.WARNING(getClass(), "Could not get compilation unit, will retry later");
							continue;
						}
					}
					catch (JavaModelException ex)
					{
						ILog.WARNING(getClass(), "Could not get compilation unit, will retry later: " + ex.getMessage());
						continue;
					}

					if (debugReconcile)
					{
						long duration = System.nanoTime() - t2;
						System.err.println("--> " + Thread.currentThread() + "  --> reconcile AST -- @ " + duration
								/ 1000000 + " ms");
					}
				}

				String markerType = processor.getEngine().getMarkerType();
				CategorizedProblem[] oldProblems = ctx.getProblems(markerType);
				// The context's existing problems are copied into an ArrayList so the processor
				// can remove from or add to them. Arrays.asList alone would be fixed-size.
				problems = oldProblems != null && oldProblems.length > 0 ? new ArrayList< CategorizedProblem >(
						Arrays.asList(oldProblems)) : null;
				problemsChanged = false;

				try
				{
					long t2 = System.nanoTime();

					// Each processor starts with an empty signature cache.
					clearCache();

					processor.reconcile(ctx, cu);

					if (debugReconcile)
					{
						long duration = System.nanoTime() - t2;
						System.err.println("--> " + Thread.currentThread() + "  --> reconcile MID -- @ " + duration
								/ 1000000 + " ms");
					}
				}
				catch (Throwable ex)
				{
					ILog.SEVERE(ParsedJavaSource.class,
							"Reconcile source '" + sourceFile.getFullPath() + "' failed for processor '"
									+ processor.getEngine().getID() + "'", ex);
				}

				// Writes null when the processor removed every problem, which clears that marker
				// type's problems.
				if (problemsChanged)
				{
					ctx.putProblems(markerType,
							problems != null ? problems.toArray(new CategorizedProblem[problems.size()]) : null);
				}

				// Ensures no problem list outlives the processor it belongs to.
				problems = null;
			}

			clearCache();
			triggerSWTChangeEvent();
		}
		finally
		{
			if (debugReconcile)
			{
				long duration = System.nanoTime() - t0;
				System.err.println("--> " + Thread.currentThread() + "  --> reconcile END -- @ " + duration / 1000000
						+ " ms");
			}
		}
	}

	public void bufferChanged(BufferChangedEvent event)
	{
		debugCheckDisposed();

		// Only a closed buffer triggers work; other buffer events pass through. On close, the
		// listener is removed and the clone replaces the container in the parent. If the container
		// or root is already disposed, the clone is dropped instead.
		boolean revertedToCopy = false;
		final boolean debugReconcile = isDebug();
		final long t0 = System.nanoTime();

		if (debugReconcile)
		{
			System.err.println("\n--> " + Thread.currentThread() + "--- ParsedJavaSource.bufferChanged BEGIN "
					+ sourceFile.getFullPath() + " : " + event);
		}

		try
		{
			synchronized (this)
			{
				final IBuffer cachedBuffer = event.getBuffer();

				if (cachedBuffer.isClosed())
				{
					buffer = null;
					cachedBuffer.removeBufferChangedListener(this);

					if (isDebug())
					{
						System.err.println("////////////////////// ParsedJavaSource.bufferChanged " + sourceFile.getFullPath()
								+ " : end reconcile-listener -> close -> REVERT TO PARSED COPY, thread = "
								+ Thread.currentThread());
					}

					if (containerClone == null)
					{
						if (isDebug())
						{
							System.err.println("\n\n----");
						}

						ILog.SEVERE(getClass(), "Parsed container clone is null for file " + container.getFileName(),
								new Exception("Stack trace"));

						if (isDebug())
						{
							System.err.println("---\n");
						}

						return;
					}

					if (!containerClone.isDisposed())
					{
						PropCnr root = null;

						try
						{
							root = container.getParent();

							if (container.isDisposed() || root.isDisposed())
							{
								containerClone.dispose();
								containerClone = null;
							}
							else
							{
								// Removed before the clone is added, so the parent holds only one
								// container for this file.
								root.removeProp(container);

								container = containerClone;
								containerClone = null;

								root.addProp(container);

								revertedToCopy = true;
							}
						}
						catch (PropException ex)
						{
							ILog.SEVERE(ParsedJavaSource.class, "Failed replacing parsedContainerClone", ex);
							return;
						}
					}
					else
					{
						ILog.SEVERE(getClass(), "Parsed container clone is DISPOSED OF for file "
								+ container.getFileName(), new Exception("Stack trace"));
						containerClone = null;
					}
				}
			}

			// Runs outside the lock. Each processor is pointed at its container inside the
			// restored clone, then references are validated for the project, or directly on the
			// container when there is no project.
			if (revertedToCopy)
			{
				for (JavaSourceFileProcessor< ? > processor : getJavaSourceFileProcessors())
				{
					// The local variable shadows the field; this.container here is the clone that
					// was just swapped in.
					final GProp< ? > container = this.container.getProp(processor.getEngine().getID());
					assert container != null : "processor container is null";
					processor.internalRestoreContainerClone(container);
				}

				IProject project = getProject();

				if (project != null)
				{
					ProjectManager.getInstance().triggerReferenceValidation(project, true, false);
				}
				else
				{
					ProjectRootPropCnr.doValidateReferences(container, false);
				}
			}
		}
		finally
		{
			if (debugReconcile)
			{
				long duration = System.nanoTime() - t0;
				System.err.println("--> " + Thread.currentThread() + "--- ParsedJavaSource.bufferChanged END -- @ "
						+ duration / 1000000 + " ms");
			}
		}
	}

	public void flagRefactoringRequired()
	{
		debugCheckDisposed();

		// Accessibility and writability are checked under the lock, but the request to JavaManager
		// is made outside it. An inaccessible or read-only file is logged and nothing is flagged.
		synchronized (this)
		{
			IFile file = sourceFile;

			if (!file.isAccessible())
			{
				ILog.SEVERE(ParsedJavaSource.class, "Java file '" + file.getFullPath() + "' is not accessible");
				return;
			}

			if (file.isReadOnly())
			{
				ILog.WARNING(ParsedJavaSource.class, "Java file '" + file.getFullPath()
						+ "' is read-only, refactoring operation not possible, ignoring refactoring changes for file");
				return;
			}
		}

		JavaManager.getInstance().flagRefactoringRequired(this);
	}

	public boolean isRefactoringRequired()
	{
		debugCheckDisposed();

		synchronized (this)
		{
			// Returns true as soon as any processor reports a pending refactor, and only after
			// parse or restore.
			if (this.parsed || this.restored)
			{
				for (JavaSourceFileProcessor< ? > processor : getJavaSourceFileProcessors())
				{
					if (processor.isRefactorRequired())
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	public Change refactor()
	{
		debugCheckDisposed();

		synchronized (this)
		{
			// Restore alone is not enough; the file must have been parsed in this session.
			if (!this.parsed)
			{
				return null;
			}

			// A single TextFileChange carries one MultiTextEdit that each processor needing a
			// refactor adds to. A processor that fails is logged and the rest continue. The change
			// is returned even if no edit was added.
			TextFileChange change = new TextFileChange(sourceFile.getName(), sourceFile);
			MultiTextEdit edit = new MultiTextEdit();
			change.setEdit(edit);

			for (JavaSourceFileProcessor< ? > processor : getJavaSourceFileProcessors())
			{
				if (processor.isRefactorRequired())
				{
					try
					{
						processor.onRefactorCommit(edit);
					}
					catch (Throwable ex)
					{
						ILog.SEVERE(ParsedJavaSource.class,
								"Refactor source '" + sourceFile.getFullPath() + "' failed for processor '"
										+ processor.getEngine().getID() + "'", ex);
					}
				}
			}

			return change;
		}
	}

	public void triggerRecompile()
	{
		// Recompiles only when the container is alive, the file is accessible, the workbench is
		// running and the file was parsed.
		if (!container.isDisposed() && sourceFile.isAccessible())
		{
			IWorkbench wb = PlatformUI.getWorkbench();

			if (wb != null && !wb.isClosing())
			{
				ICompilationUnit cu = JavaCore.createCompilationUnitFrom(sourceFile);

				if (parsed && cu != null)
				{
					RecompileTrigger.triggerRecompile(cu);
				}
			}
		}
	}

	@Override
	protected String validateClassProcessors(IType iType, String superClassName, String annotationName, String attributeName, String attributeValue)
	{
		// A processor returning "n/a" gives no answer and the next processor is asked. The first
		// other result wins, and with no processors the result is "n/a".
		String ret = "n/a";

		for (JavaSourceFileProcessor< ? > p : getJavaSourceFileProcessors())
		{
			ret = p.validateClass(iType, superClassName, annotationName, attributeName, attributeValue);
			
			if (ret != "n/a")
			{
				return ret;
			}
		}

		return ret; // "n/a"
	}

	@Override
	protected MethodLookup validateMethodProcessors(IType iType, String methodName, boolean isStatic,
			String fullAnnotation, String matchMember, String matchValue, boolean matchWildcard)
	{
		// The first non-null lookup wins; the result is null if no processor matches.
		MethodLookup mLookup = null;

		for (JavaSourceFileProcessor< ? > p : getJavaSourceFileProcessors())
		{
			mLookup = p.validateMethod(iType, methodName, isStatic, fullAnnotation, matchMember,
					matchValue, matchWildcard);

			if (mLookup != null)
			{
				return mLookup;
			}
		}

		return mLookup; // null
	}

	public TypeFileProcessor getTypeFileProcessor()
	{
		// Returns the first TypeFileProcessor in processor order, or null.
		for (JavaSourceFileProcessor< ? > processor : getJavaSourceFileProcessors())
		{
			if (processor instanceof TypeFileProcessor)
			{
				return (TypeFileProcessor) processor;
			}
		}

		return null;
	}

	/**
	 * Collect the available methods of a class matching the specified name
	 * from all processors
	 * 
	 * @param methodList
	 *            The list to fill with methods
	 * @param type
	 *            The {@link IType} to retrieve methods for
	 * @param classAnnotation
	 *            The annotation of the instance methods to collect
	 * @param methodPrefixAnnotation
	 *            The annotation of the static methods to collect
	 */
	public void getAvailableMethods(ArrayList< String > methodList, IType type, String classAnnotation, String methodPrefixAnnotation)
	{
		// Every processor appends to the same list; duplicates are not filtered here.
		for (JavaSourceFileProcessor< ? > processor : getJavaSourceFileProcessors())
		{
			processor.getAvailableMethods(methodList, type, classAnnotation, methodPrefixAnnotation);
		}
	}

	/**
	 * Reset the contents of designer props from StringLiteral cache
	 */
	public void resetDesignerPropFromPositionInString()
	{
		synchronized (designerPropPositions)
		{
			// trimToSize also releases the list's spare capacity after clearing.
			designerPropPositions.clear();
			designerPropPositions.trimToSize();
		}
	}

	/**
	 * Add designer property and original string literal to cache
	 * 
	 * @param stringLiteral
	 *            The {@link StringLiteral} instance to cache by start position
	 * @param prop
	 *            The {@link DesignerProp} instance to map the string to
	 */
	public void addDesignerPropFromPositionInString(final StringLiteral stringLiteral, final DesignerProp prop)
	{
		// Uses the literal's start position and length in the source as the cached range.
		addDesignerPropFromPositionInString(stringLiteral.getStartPosition(), stringLiteral.getLength(), prop);
	}

	/**
	 * Add designer property and original string literal to cache
	 * 
	 * @param stringStartPosition
	 *            The start position in the source file of the string to cache
	 * @param stringLength
	 *            The length of the string literal
	 * @param prop
	 *            The {@link DesignerProp} instance to map the string to
	 */
	public void addDesignerPropFromPositionInString(int stringStartPosition, int stringLength, final DesignerProp prop)
	{
		synchronized (designerPropPositions)
		{
			// Entries are appended without removing overlaps, so a lookup returns the earliest
			// added entry that covers the offset.
			designerPropPositions.add(new StringLiteralToDesignerProp(stringStartPosition, stringLength, prop));
		}
	}

	/**
	 * Get the cached designer prop for a position
	 * 
	 * @param offset
	 *            The position to look up
	 * @return The {@link DesignerProp} instance, otherwise null if the position
	 *         has not been cached
	 */
	public DesignerProp getDesignerPropFromPositionInString(int offset)
	{
		DesignerProp prop;

		synchronized (designerPropPositions)
		{
			// Linear scan in insertion order; getProp returns null for offsets its entry does not
			// cover.
			for (final StringLiteralToDesignerProp sp : designerPropPositions)
			{
				if ((prop = sp.getProp(offset)) != null)
				{
					return prop;
				}
			}
		}

		return null;
	}

	@Override
	public synchronized void clearCache()
	{
		// Takes this object's lock and then the signature cache's, in that order.
		super.clearCache();
		clearSignatureCache();
	}

	public void clearSignatureCache()
	{
		synchronized (signatureCache)
		{
			signatureCache.clear();
		}
	}

	public String getSimpleSignature(IMethod method)
	{
		String sig;

		// Returns null on a miss. IMethod and IMethodBinding keys share one map and are matched by
		// their own equals.
		synchronized (signatureCache)
		{
			sig = signatureCache.get(method);
		}

		return sig;
	}

	public String getSimpleSignature(IMethodBinding method)
	{
		String sig;

		synchronized (signatureCache)
		{
			sig = signatureCache.get(method);
		}

		return sig;
	}

	public void saveSimpleSignature(IMethod method, String simpleSignature)
	{
		synchronized (signatureCache)
		{
			// Replaces any signature already saved for the same method.
			signatureCache.put(method, simpleSignature);
		}
	}

	public void saveSimpleSignature(IMethodBinding methodBinding, String simpleSignature)
	{
		synchronized (signatureCache)
		{
			signatureCache.put(methodBinding, simpleSignature);
		}
	}
}
