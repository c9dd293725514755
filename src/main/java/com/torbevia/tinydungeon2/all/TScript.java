/*
 * Runs a line-based scene script for an Android visual novel, one step per tick() call. loadScript
 * reads a file into scriptSource. Each tick hands the line at scriptCounter to analysis(), which
 * sorts it as blank, comment, '#' command or message block. tick then sends commands to the
 * canvas, media player, message window, flag store and save system, all reached through the Avg
 * context, or shows the message block. Expressions are split at their lowest-priority operator
 * into a Node tree, flattened onto stackTree and evaluated on stackPolish. Jumps move
 * scriptCounter or load another file, and #call and #return share a ScriptStatus stack in
 * localdata. A constructed instance needs a successful loadScript before tick, because tick reads
 * scriptSource.
 */
package com.torbevia.tinydungeon2.all;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TScript {

	private static final int	SaveTitleLength				= 18;

	/**
	 * Passed to vibrate() as a duration in milliseconds, the unit Vibrator.vibrate(long) takes.
	 * Used by #select, #fselect, "#map start", #map0 and #map1.
	 */
	private static final int	VibrateCount				= 500;
	/**
	 * Bounds both expression stacks. The push and pop methods do no checks, so a flattened
	 * expression tree with more than 64 nodes would index past the arrays.
	 */
	private static final int	StackSize					= 64;

	/**
	 * Script names become ScriptPath + name + ScriptExt, so "#goto intro" can load
	 * "script/intro.src" when no label "intro" exists.
	 */
	private static final String	ScriptPath					= "script/";
	private static final String	BGPath						= "bg/";
	private static final String	CGPath						= "cg/";
	private static final String	EVPath						= "ev/";
	public static final String	BGMPath						= "bgm/";
	public static final String	BGMExt						= ".snd";
	public static final String	VoicePath						= "voice";
	public static final String	VoiceExt						= ".snd";
	private static final String	SEPath						= "se/";
	private static final String	ScriptExt					= ".src";
	private static final String	SEExt						= ".snd";
	private static final String InitialScriptFileName		= "initial";
	/**
	 * Not final: the constructor switches BGExt and CGExt to ".img" when settings.fileExtIsImg is
	 * set, and every image path built in tick reads them.
	 */
	private String	BGExt = ".jpg";
	private String	CGExt = ".png";


	/**
	 * Line kinds returned by analysis(). tick acts only on SCommand, ScMessage and
	 * ScMessageNoWait. ScNone and ScComment mean the line was only stepped over.
	 */
	private static final int	ScNone						= 0;
	private static final int	ScComment					= 1;
	private static final int	SCommand					= 2;
	private static final int	ScMessage					= 3;
	private static final int	ScMessageNoWait				= 4;
	/**
	 * Set by analysis() only when a message block stops at a '*' line (Normal) or at a line whose
	 * second visible character is '+' (Continue). Any other stop leaves the value from the
	 * previous block. In novel mode Normal adds a trailing newline to the stored text.
	 */
	private static final int	MessageEndCodeNormal		= 0;
	private static final int	MessageEndCodeContinue		= 1;

	/**
	 * One shown option of a selection menu. index is its position in the script's option list,
	 * which is also its bit in the masks and select flags, so it stays correct after hidden
	 * options are dropped. label is the jump target and caption the option's text line.
	 */
	class Select {
		public byte index;
		public String caption;
		public String label;
		public boolean enabled;
	}

	/**
	 * Flag kinds chosen by the first letter of an operand in analysisFlag. FlagTypeValue means
	 * FlagParam.index holds the value itself, not a flag index, and setFlag ignores it.
	 */
	private static final int	FlagTypeGlobal				= 0;
	private static final int	FlagTypeTitleMenu			= 1;
	private static final int	FlagTypeLocal				= 2;
	private static final int	FlagTypeLocal2				= 3;
	private static final int	FlagTypeValue				= 4;
	/**
	 * Parallel to ColorValueTable, whose entries are ARGB with full alpha. #bgc uses the index of
	 * the matching name to pick the colour, so both arrays must keep the same order and length.
	 */
	private static final String[] ColorNameTable = { "black", "blue", "gray",
			"green", "red", "white", "yellow", "purple", "aqua", };
	private static final int[] ColorValueTable = { 0xff000000, 0xff0000ff, 0xff808080,
			0xff00ff00, 0xffff0000, 0xffffffff, 0xffffff00, 0xffff00ff, 0xff00ffff, };

	/**
	 * Parallel to WipeValueTable: #wipe looks up the name's index and uses the value at that same
	 * index as the wipe code passed to TCanvas. A name that is not in the table leaves the code at
	 * -1 and is treated as a mask image name.
	 */
	private static final String[]	WipeNameTable				= { "flash",
			"fade", "htblind", "hbblind", "vlblind", "vrblind", "ttob", "btot",
			"ltor", "rtol", "hin", "hout", "vin", "vout", "hshutter",
			"vshutter", "boxin", "boxout", "rrotate", "lrotate", "scrollup",
			"scrolldown", "scrollleft", "scrollright", "shake", "shakev",
			"shakeh", "shake2", "shakev2", "shakeh2", };
	private static final int[]		WipeValueTable				= { 1, 2, 5, 6, 7,
			8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
			25, 26, 29, 30, 31, 32, 33, 34, };

	private Avg						avg;

	/**
	 * Set by #setselect. Picks which select-flag word setSelectMenu reads in memory mode and which
	 * word decidedSelectMenu records the chosen option into.
	 */
	public int				selectNo;
	/**
	 * One flag per image layer, with slot 0 the background. A flag is raised by a "wait" form of
	 * #move, #zoom, #alpha or #anime, and blocks tick until the canvas reports that layer idle.
	 */
	private boolean[]		moveWait;
	private boolean[]		zoomWait;
	private boolean[]		alphaWait;
	/**
	 * Absolute deadline in System.currentTimeMillis() terms, set by #wait and #wait2 before the
	 * phase moves to a wait state that reads this public field.
	 */
	public long				scriptWaitTimer;
	private List<String>		scriptSource;
	/**
	 * Text lines of the current message block, filled by analysis() and joined with newlines by
	 * tick. It is cleared at the start of each message line, not for commands.
	 */
	private List<String>		scriptmessage;
	/**
	 * Tokens of the current command line, lowercased, with the command word at [0]. It is rebuilt
	 * on every command, so its values are valid only until the next analysis().
	 */
	private String[]		scriptCommand;
	/**
	 * Script name and counter captured before analysis() advances. Save points store them so a
	 * reload starts again at the command or message line itself rather than the line after it.
	 */
	private String			scriptNameSave;
	private int				scriptCounter;
	private int				scriptCounterSave;
	private String			loadFileName;
	private boolean			scriptLoadingFlag;

	/**
	 * Holds the end kind of the last message block, and is left unchanged when a block ends any
	 * other way.
	 */
	private int				messageEndCode;

	/**
	 * For each '*' line in the script, the index of the line after it. tick compares these with
	 * scriptCounter after a message. Entry i maps to global read flag kidokuOffset + i, and -1 in
	 * kidokuOffset turns the tracking off.
	 */
	private int[]			kidokuPointerList;
	private int				kidokuOffset;
	private Select[]		select;
	/**
	 * Operand stack for expression evaluation. stackTree holds the flattened tree tokens. Both
	 * pointers are reset at the start of every checkExpression and getExpression call.
	 */
	private int[]			stackPolish;
	private int				stackPolishPointer;
	private String[]		stackTree;
	private int				stackTreePointer;
	private int				loadErrorCounter;

	/**
	 * The Context must be the Avg activity, because it is cast and kept as the route to every
	 * other engine part. Its settings must already be loaded, since fileExtIsImg is read here.
	 */
	public TScript(Context c) {
		moveWait = new boolean[TData.ImageLayerCount];
		zoomWait = new boolean[TData.ImageLayerCount];
		alphaWait = new boolean[TData.ImageLayerCount];
		BGExt = ".jpg";
		CGExt = ".png";
		scriptmessage = new ArrayList<String>();
		stackTree = new String[StackSize];
		stackPolish = new int[StackSize];

		avg = (Avg) c;

		if(avg.settings.fileExtIsImg){
			BGExt = ".img";
			CGExt = ".img";
		}

	}

	/**
	 * Reads from scriptCounter and always leaves it past what it consumed: one line for blank,
	 * comment and command, or a whole message block plus its terminator line. A line of only
	 * spaces leaves c as a space, so it reaches the message branch, which finds no text and
	 * returns ScNone.
	 */
	private int analysis() {
		Log.v("分析脚本行号:", scriptCounter +":"+scriptSource.get(scriptCounter));
		int length = scriptSource.get(scriptCounter).length();
		char c = 0;
		int i = 0;
		// Finds the first character that is not a space or tab. i then marks where a '#' sits, so
		// indented commands work.
		for (i = 0; i < length; i++) {
			c = scriptSource.get(scriptCounter).charAt(i);
			if (' ' == c || '\t' == c) {
				continue;
			}
			break;
		}

		if (length == 0) {
			scriptCounter++;
			return ScNone;
		} else if (';' == c || '.' == c) {
			scriptCounter++;
			return ScComment;
		} else if ('#' == c) {
			// Counts tokens so scriptCommand can be sized exactly. Each run of spaces followed by
			// a non-space starts a new token. "#bg  room 10 20" gives 1+3 = 4. Tabs do not
			// separate tokens.
			int commandCount = 1;
			boolean spaceMode = false;
			scriptCommand = null;
			System.gc();
			String line = scriptSource.get(scriptCounter);
			// Text after ';' is a trailing comment and is cut off before tokenising, so a ';' can
			// never appear inside a command argument.
			int semicolon = line.indexOf(';');
			if (0 < semicolon) {
				line = line.substring(0, semicolon);
			}
			for (int j = i + 1; j < line.length(); j++) {
				if (spaceMode) {
					if (' ' != line.charAt(j)) {
						commandCount++;
						spaceMode = false;
					}
				} else {
					if (' ' == line.charAt(j)) {
						spaceMode = true;
					}
				}
			}
			scriptCommand = new String[commandCount];

			int commandStart = i + 1;
			int commandEnd = commandStart;
			int index = 0;

			spaceMode = false;
			// Second pass: a token ends at the first space after its start and is stored
			// lowercased. Labels, file names and format strings from commands are therefore always
			// lowercase.
			for (int j = i + 1; j < line.length(); j++) {
				if (spaceMode) {
					if (' ' != line.charAt(j)) {
						commandStart = j;
						spaceMode = false;
					}
				} else {
					if (' ' == line.charAt(j)) {
						commandEnd = j;
						scriptCommand[index++] = line.substring(commandStart,
								commandEnd).toLowerCase();
						spaceMode = true;
					}
				}
			}
			// Stores the last token when the line does not end in a space. With trailing spaces
			// the last token was already stored at its closing space, and index equals
			// commandCount.
			if (!spaceMode) {
				scriptCommand[index] = line.substring(commandStart,
						line.length()).toLowerCase();
			}
			scriptCounter++;
			return SCommand;
		} else {
			// Gathers consecutive text lines into scriptmessage. In window mode it stops once the
			// window's line count is reached, and in novel mode it runs until a stop line. A blank
			// line, a '*' line, a '+' line or a line whose second visible character is '+' ends
			// the block without being added.
			scriptmessage.clear();
			int messageCode = ScMessage;
			int countLines = 0;
			int messageWindowLineCount = avg.tMessage.meswin
					.getWindowLineCount();

			while (avg.tMessage.meswin.getMode() == TMessage.Message.ModeNovel
					|| countLines < messageWindowLineCount) {
				String message = scriptSource.get(scriptCounter);
				int size = message.length();
				int index = TF.skipSpace(message, 0);
				if (index == size)
					break;
				if ('*' == scriptSource.get(scriptCounter).charAt(index)) {
					messageEndCode = MessageEndCodeNormal;
					break;
				} else if ('+' == scriptSource.get(scriptCounter)
						.charAt(index)) {
					messageCode = ScMessageNoWait;
					break;
				} else {
					try {
						// A line with exactly one visible character throws here and ends the block
						// before it is added. Like the '+' forms, it is then stepped over by the
						// increment after the loop.
						if ('+' == scriptSource.get(scriptCounter).charAt(
								index + 1)) {
							messageEndCode = MessageEndCodeContinue;
							break;
						}
					} catch (StringIndexOutOfBoundsException e) {
						break;
					}
				}
				// A first line opening with '【' is added without counting toward the window's line
				// limit, so a name line does not use up a text line.
				if ((0 == countLines)
						&& ('【' == scriptSource.get(scriptCounter).charAt(
								index))) {
					scriptmessage.add(scriptSource.get(scriptCounter++)
							.substring(index, size));
					continue;
				}
				scriptmessage.add(scriptSource.get(scriptCounter++).substring(
						index, size));
				countLines++;
			}
			scriptCounter++;
			// Nothing gathered, for example when the first line was blank: the block is reported
			// as ScNone and tick shows nothing.
			if (0 == scriptmessage.size()) {
				messageCode = ScNone;
			}
			return messageCode;
		}
	}

	private FlagParam analysisFlag(String operand) {
		// Examples: "f12" gives local flag 12, "w3" gives local flag localFlagSize+3, "42" gives
		// the literal value 42 and "a" gives 1 or 0 from adultMode.
		FlagParam ret = new FlagParam();

		char c = operand.charAt(0);
		int start = 1;

		if ('s' == c || 'S' == c) {
			ret.type = FlagTypeGlobal;
		} else if ('t' == c || 'T' == c) {
			ret.type = FlagTypeTitleMenu;
		} else if ('f' == c || 'F' == c) {
			ret.type = FlagTypeLocal;
		} else if ('w' == c || 'W' == c) {
			ret.type = FlagTypeLocal2;
		} else if ('b' == c || 'B' == c) {
			ret.type = FlagTypeValue;
			ret.index = avg.authentication.bought ? 1 : 0;
		} else if ('d' == c || 'D' == c) {
			ret.type = FlagTypeValue;
			ret.index = avg.globaldata.environment.getDownloadedFiles();
		} else if ('p' == c || 'P' == c) {
			ret.type = FlagTypeValue;
			ret.index = avg.isSkip() ? 1 : 0;
		} else if ('m' == c || 'M' == c) {
			ret.type = FlagTypeValue;
			ret.index = avg.isMemorymodeFlag() ? 1 : 0;
		} else if ('a' == c || 'A' == c) {
			ret.type = FlagTypeValue;
			ret.index = avg.settings.adultMode ? 1 : 0;
		} else {
			ret.type = FlagTypeValue;
			// no prefix: the whole string is the value
			start = 0;
		}
		// The first character picks the flag kind and the rest goes to TF.strToInt. 's' is global,
		// 't' title-menu, 'f' local, 'w' the second local range. A string with no known prefix is
		// parsed whole as a literal. b, d, p, m and a keep the value read above. The string must not
		// be empty.
		if (FlagTypeValue != ret.type || 0 == start) {
			ret.index = TF.strToInt(operand.substring(start, operand.length()));
		}
		return ret;
	}

	/**
	 * By the time this runs, analysis() has already moved the counter past the #call line, so the
	 * pushed ScriptStatus makes #return resume after it. On a failed load the name is restored and
	 * the counter moved back by one, so the next tick runs the same #call line again.
	 */
	private boolean callScript(String file) {
		boolean ret = true;
		ScriptStatus s = new ScriptStatus();
		s.name = avg.localdata.script.getStatus().getName();
		s.counter = scriptCounter;
		if (!loadScript(file)) {
			avg.localdata.script.getStatus().setName(s.name);
			scriptCounter = s.counter;
			scriptCounter--;
			ret = false;
		} else {
			avg.localdata.script.pushStack(s);
		}
		return ret;
	}

	/**
	 * Splits node.expression at its lowest-priority operator. The node keeps the operator text and
	 * gets a right child, and a left child too for binary operators (operator 0). Parts of one
	 * character are left as leaves. "f1==2" becomes "==" with left "f1" and right "2". "f1" has no
	 * operator, pos stays -1 and it stays a leaf.
	 */
	private void divideExpression(Node node) {
		if (null == node) return;
		Operator op = getLowestPriorityOperatorPos(node.expression);
		Node lnode = null;
		Node rnode = new Node();
		if (-1 != op.pos) {
			// Unary operators (NEG, NOT, INV) take only a right operand, so left stays null. Their
			// node text becomes the STRNEG, STRNOT or STRINV marker so evaluation can tell a unary
			// minus from subtraction.
			if (0 == op.operator) {
				lnode = new Node();
				lnode.left = null;
				lnode.right = null;
				lnode.expression = node.expression.substring(0, op.pos);
				lnode.expression = removeExpressionBracket(lnode.expression);
				if (1 < lnode.expression.length()) {
					divideExpression(lnode);
				}
			}
			rnode.left = null;
			rnode.right = null;
			rnode.expression = node.expression.substring(op.pos + op.size,
					node.expression.length());
			rnode.expression = removeExpressionBracket(rnode.expression);
			if (1 < rnode.expression.length()) {
				divideExpression(rnode);
			}
			if (1 < node.expression.length()) {
				if (Operator.NEG == op.operator) {
					node.expression = Operator.STRNEG;
				} else if (Operator.NOT == op.operator) {
					node.expression = Operator.STRNOT;
				} else if (Operator.INV == op.operator) {
					node.expression = Operator.STRINV;
				} else {
					node.expression = node.expression.substring(op.pos, op.pos
							+ op.size);
				}
			}
			node.left = lnode;
			node.right = rnode;
		}
	}

	/**
	 * Turns one leaf token into a number. A leading '-' is removed and applied after the flag
	 * lookup, so "-f2" gives the negated value of local flag 2 and "-5" gives -5.
	 */
	private int expressionToInt(String expression) {
		boolean neg = false;
		if (expression.charAt(0) == '-') {
			neg = true;
			expression = expression.substring(1, expression.length());
		}
		FlagParam fp = analysisFlag(expression);
		int ret = getFlag(fp);
		if (neg) ret = -ret;
		return ret;
	}

	/**
	 * For FlagTypeValue, index already holds the value. The Local2 range sits directly after the
	 * first localFlagSize local flags, so "w0" reads the same slot as "f" followed by
	 * localFlagSize.
	 */
	private int getFlag(FlagParam fp) {
		int ret = 1;
		if (FlagTypeGlobal == fp.type) {
			ret = avg.globaldata.flags.getGlobalFlag(fp.index);
		} else if (FlagTypeTitleMenu == fp.type) {
			ret = avg.globaldata.flags.getTitleMenuFlag(fp.index) ? 1 : 0;
		} else if (FlagTypeLocal == fp.type) {
			ret = avg.localdata.flags.getLocalFlag(fp.index);
		} else if (FlagTypeLocal2 == fp.type) {
			ret = avg.localdata.flags
					.getLocalFlag(avg.settings.localFlagSize + fp.index);
		} else {
			ret = fp.index;
		}
		return ret;
	}

	/**
	 * Scores every character and returns the lowest score. Each enclosing bracket level adds 12,
	 * which is more than the gap between any two operators, so bracketed operators never beat a
	 * top-level one. Ties go to the later position because of '<=', which gives left association:
	 * "a-b-c" splits at the second '-', leaving "a-b" on the left.
	 */
	private Operator getLowestPriorityOperatorPos(String exp) {
		Operator ret = new Operator();
		int i = 0;
		int depth = 0;
		// Non-operator characters and brackets score 65536 or more, above this starting minimum,
		// so an operand-only string returns pos -1.
		int minPriority = 65535;
		ret.pos = -1;
		if (null == exp) {
			return ret;
		}
		while (i < exp.length()) {
			int priority = 0;
			int size = 1;
			int operator = 0;
			switch (exp.charAt(i)) {
				case '(':
					depth++;
					priority = 65536;
					break;
				case ')':
					depth--;
					priority = 65536;
					break;
				// A '-' at the start, or right after another operator character or '(', is unary.
				// It gets operator 1 and the top priority 12. Otherwise it is binary subtraction
				// with the priority of '+', 9.
				case '-':
					if (0 == i) {
						operator = Operator.NEG;
						priority = 12;
					} else {
						char c = exp.charAt(i - 1);
						if ('=' == c || '|' == c || '&' == c || '^' == c
								|| '!' == c || '<' == c || '>' == c || '+' == c
								|| '-' == c || '*' == c || '/' == c
								|| '%' == c || '(' == c) {
							operator = Operator.NEG;
							priority = 12;
						} else {
							priority = 9;
						}
					}
					break;
				case '*':
				case '/':
				case '%':
					priority = 10;
					break;
				case '+':
					priority = 9;
					break;
				case '<':
				case '>':
					// Two-character operators set size 2, and the loop advances by size, so the
					// second character of "<=", "!=", "==", "&&" or "||" is never scored on its
					// own.
					if ('=' == exp.charAt(i + 1)) size++;
					priority = 8;
					break;
				case '!':
					if ('=' == exp.charAt(i + 1)) {
						size++;
						priority = 7;
					} else {
						priority = 12;
						operator = Operator.NOT;
					}
					break;
				case '=':
					if ('=' == exp.charAt(i + 1)) {
						priority = 7;
						size++;
					} else {
						priority = 1;
					}
					break;
				case '&':
					if ('&' == exp.charAt(i + 1)) {
						priority = 3;
						size++;
					} else {
						priority = 6;
					}
					break;
				case '^':
					priority = 4;
					break;
				case '|':
					if ('|' == exp.charAt(i + 1)) {
						priority = 2;
						size++;
					} else {
						priority = 4;
					}
					break;
				case '~':
					priority = 12;
					operator = Operator.INV;
					break;
				default:
					priority = 65536;
					break;
			}
			// Example: in "(a+b)*c" the '+' scores 9+12 = 21 at depth 1 and the '*' scores 10 at
			// depth 0, so the split is at '*'.
			priority += depth * 12;
			if (priority <= minPriority) {
				minPriority = priority;
				ret.pos = i;
				ret.size = size;
				ret.operator = operator;
			}
			i += size;
		}
		return ret;
	}

	/**
	 * Returns the index of the first #else or #endif that belongs to the block opened just before
	 * start, or -1. Only the first 4 or 5 characters after '#' are compared, in any case.
	 */
	private int gotoElse(int start) {
		int ret = -1;
		int line = start;
		int length = 0;
		int index = 0;
		int newIdx = 0;
		while (line < scriptSource.size()) {
			length = scriptSource.get(line).length();
			index = TF.skipSpace(scriptSource.get(line), 0);
			if (index < length) {
				if ('#' == scriptSource.get(line).charAt(index)) {
					newIdx = index + 1;
					if ((length >= newIdx + 4)
							&& "else".equals(scriptSource.get(line).substring(
									newIdx, newIdx + 4).toLowerCase())) {
						ret = line;
						break;
					} else if ((length >= newIdx + 5)
							&& "endif".equals(scriptSource.get(line)
									.substring(newIdx, newIdx + 5)
									.toLowerCase())) {
						ret = line;
						break;
					} else if ((length >= newIdx + 2)
							&& "if".equals(scriptSource.get(line).substring(
									newIdx, newIdx + 2).toLowerCase())
							&& isIfBlock(scriptSource.get(line))) {
						// A nested #if block is skipped whole, so its own #else/#endif cannot match.
						line = gotoEndif(line + 1);
					}
				}
			}
			line++;
		}
		return ret;
	}

	/**
	 * Returns the index of the matching #endif, or -1. A nested block #if is skipped by a
	 * recursive call that returns its #endif line, and the line++ below then moves past it.
	 */
	private int gotoEndif(int start) {
		int ret = -1;
		int line = start;
		int length = 0;
		int index = 0;
		int newIdx = 0;
		while (line < scriptSource.size()) {
			length = scriptSource.get(line).length();
			index = TF.skipSpace(scriptSource.get(line), 0);
			if (index < length) {
				if ('#' == scriptSource.get(line).charAt(index)) {
					newIdx = index + 1;
					if ((length >= newIdx + 5)
							&& "endif".equals(scriptSource.get(line).substring(
									newIdx, newIdx + 5).toLowerCase())) {
						ret = line;
						break;
					} else if ((length >= newIdx + 2)
							&& "if".equals(scriptSource.get(line).substring(
									newIdx, newIdx + 2).toLowerCase())
							&& isIfBlock(scriptSource.get(line))) {
						line = gotoEndif(line + 1);
					}
				}
			}
			line++;
		}
		return ret;
	}

	/** True for "#if expr", which opens a block; "#if expr label" has no #endif. */
	private boolean isIfBlock(String line) {
		int semicolon = line.indexOf(';');
		if (0 < semicolon) {
			line = line.substring(0, semicolon);
		}
		// Counts space-separated tokens, "#if" included: "#if f1==1" has 2 and opens a block,
		// while "#if f1==1 end" has 3 and is a conditional jump.
		return 3 > line.trim().split(" +").length;
	}

	private int gotoLabel(String label) {
		int line = 0;
		int idx = 0;
		int ret = -1;
		int length = 0;
		int newIdx = 0;
		int labIdx = 0;
		String aLabel = "";
		while (line < scriptSource.size()) {
			length = scriptSource.get(line).length();
			idx = TF.skipSpace(scriptSource.get(line), 0);
			if (idx < length) {
				if ('#' == scriptSource.get(line).charAt(idx)) {
					newIdx = idx + 1;
					if ((length >= newIdx + 5)
							&& "label".equals(scriptSource.get(line).substring(
									newIdx, newIdx + 5).toLowerCase())) {
						labIdx = TF.skipSpace(scriptSource.get(line), newIdx
								+ 5);
						newIdx = TF.skipWord(scriptSource.get(line), labIdx);
						aLabel = scriptSource.get(line).substring(labIdx,
								newIdx).toLowerCase();
						if (label.equals(aLabel)) {
							ret = line;
							break;
						}
					}
				}
			}
			line++;
		}
		return ret;
	}

	private void initialize() {
	}

	private void initializeKidoku() {
		int line = 0;
		int idx = 0;
		int count = 0;
		int length = 0;
		int newIdx = 0;
		int idx2 = 0;
		int length2 = 0;
		String s = "#kidoku";
		kidokuOffset = -1;
		while (line < scriptSource.size()) {
			length = scriptSource.get(line).length();
			idx = TF.skipSpace(scriptSource.get(line), 0);
			// "#kidoku" is 7 characters, so newIdx is just past it. It is tested on every line,
			// not only lines starting with '#'.
			newIdx = idx + 7;
			if (newIdx <= length) {
				String s0 = scriptSource.get(line).substring(idx, newIdx)
						.toLowerCase();
				if (s.equals(s0)) {
					// Skips one separator character after "#kidoku". The rest of the line up to
					// its end is the number passed to TF.strToInt.
					idx2 = newIdx + 1;
					length2 = idx2;
					// the offset runs to the end of the line
					while (length2 < length) {
						length2++;
					}
					if (idx2 < length2) {
						kidokuOffset = TF.strToInt(scriptSource.get(line)
								.substring(idx2, length2));
					}
				}
			}
			if (idx < length && '*' == scriptSource.get(line).charAt(idx)) {
				count++;
			}
			line++;
		}
		// Without a #kidoku line the list is not rebuilt. tick reads it only while kidokuOffset is
		// 0 or more.
		if (kidokuOffset != -1) {
			kidokuPointerList = new int[count];
			count = 0;
			for (line = 0; line < scriptSource.size(); line++) {
				length = scriptSource.get(line).length();
				idx = TF.skipSpace(scriptSource.get(line), 0);
				if ((idx < length) && '*' == scriptSource.get(line).charAt(idx)) {
					kidokuPointerList[count++] = line + 1;
				}
			}
		}
	}

	private int popStackPolish() {
		return stackPolish[--stackPolishPointer];
	}

	private String popStackTree() {
		return stackTree[--stackTreePointer];
	}

	private void pushStackPolish(int i) {
		stackPolish[stackPolishPointer++] = i;
	}

	private void pushStackTree(String s) {
		stackTree[stackTreePointer++] = s;
	}

	/**
	 * Removes outer brackets only when the first '(' closes at the very last character. The inner
	 * scan stops as soon as depth reaches 0. "(a)+(b)" stays unchanged because depth hits 0 at the
	 * first ')'. "((a))" loses one pair per recursion and becomes "a".
	 */
	private String removeExpressionBracket(String s) {
		if (null == s) return s;
		int depth = 1;
		int length = s.length();
		if ((s.charAt(0) == '(') && (s.charAt(length - 1) == ')')) {
			for (int i = 1; i < length - 1; i++) {
				if (s.charAt(i) == '(') depth++;
				if (s.charAt(i) == ')') depth--;
				if (depth == 0) break;
			}
			if (0 != depth) {
				s = removeExpressionBracket(s.substring(1, s.length() - 1));
			}
		}
		return s;
	}

	/**
	 * Pops the status pushed by callScript and reloads that script. On success the counter jumps
	 * to the saved position just after the #call. On failure the status is pushed back, the name
	 * restored and the counter moved back one, so #return runs again on the next tick.
	 */
	private boolean returnScript() {
		boolean ret = true;
		ScriptStatus ss = avg.localdata.script.popStack();
		String currentScriptName = avg.localdata.script.getStatus().getName();
		if (!loadScript(ss.name)) {
			avg.localdata.script.pushStack(ss);
			avg.localdata.script.getStatus().setName(currentScriptName);
			scriptCounter--;
			ret = false;
		} else {
			scriptCounter = ss.counter;
		}
		return ret;
	}

	/**
	 * Writes go only to the four stored kinds. Operands of FlagTypeValue (b, d, p, m, a or a
	 * literal) are silently not written. Title-menu flags store any non-zero value as true.
	 */
	private void setFlag(FlagParam fp, int value) {
		if (FlagTypeGlobal == fp.type) {
			avg.globaldata.flags.setGlobalFlag(fp.index, value);
		} else if (FlagTypeTitleMenu == fp.type) {
			avg.globaldata.flags.setTitleMenuFlag(fp.index, (0 != value));
		} else if (FlagTypeLocal == fp.type) {
			avg.localdata.flags.setLocalFlag(fp.index, value);
		} else if (FlagTypeLocal2 == fp.type) {
			avg.localdata.flags.setLocalFlag(avg.settings.localFlagSize
					+ fp.index, value);
		}
	}

	/**
	 * visibleMask and enabledMask hold one bit per option; index is the first label token.
	 * Returns true if at least one option is shown.
	 */
	private boolean setSelectMenu(int selectCount, int visibleMask, int enabledMask, int index) {
		// Every option uses one following script line as its caption, whether shown or not, so the
		// counter always moves past all selectCount lines. An option shows when its visibleMask
		// bit is set and, in memory mode, when its bit is already set in select flag word
		// selectNo.
		boolean ret = false;
		boolean[] valid = new boolean[selectCount];
		int count = 0;
		int i = 0;
		for (i = 0; i < selectCount; i++) {
			if (((visibleMask & (1 << i)) != 0)
					&& ((!avg.isMemorymodeFlag()) || ((avg.globaldata.flags
							.getSelectFlag(selectNo) & (1 << i))) != 0)) {
				valid[i] = true;
				count++;
			} else {
				valid[i] = false;
			}
		}
		if (0 != count) {
			select = new Select[count];
			int current = 0;
			for (i = 0; i < selectCount; i++) {
				if (valid[i]) {
					select[current] = new Select();
					select[current].label = scriptCommand[index + i];
					select[current].caption = scriptSource.get(scriptCounter)
							.substring(
									TF.skipSpace(scriptSource
											.get(scriptCounter), 0),
									scriptSource.get(scriptCounter).length());
					select[current].index = (byte) i;
					// An option is enabled only when its bit is set in both masks. The loop is
					// limited to 32 options by the int masks.
					select[current].enabled = (visibleMask & enabledMask & (1 << i)) != 0;
					current++;
				}
				scriptCounter++;
			}
			ret = true;
		} else {
			scriptCounter += selectCount;
		}
		return ret;
	}

	/**
	 * Pushes node, then the right subtree, then the left. Popping reverses this into left, right,
	 * node order, which is postfix. So a binary operator finds its right operand on top of
	 * stackPolish and its left operand below it.
	 */
	private void traverseTree(Node node) {
		if (null == node) return;
		pushStackTree(node.expression);
		if (null != node.right) traverseTree(node.right);
		if (null != node.left) traverseTree(node.left);
	}

	/**
	 * Does nothing unless the stored vibration setting is on. Gets the Vibrator from Avg's system
	 * services each time.
	 */
	private void vibrate(long count) {
		if (avg.globaldata.environment.getVibrationMode())
			((Vibrator) avg.getSystemService(Context.VIBRATOR_SERVICE))
					.vibrate(count);
	}

	/**
	 * Evaluates like getExpression and returns false only when the final value is 0. ret stays
	 * true through the loop, so each comparison here pushes 1 or 0 in the same way.
	 */
	public boolean checkExpression(String exp) {
		boolean ret = true;
		Node node = new Node();
		node.expression = null;
		node.left = null;
		node.right = null;
		node.expression = removeExpressionBracket(exp);
		divideExpression(node);
		stackTreePointer = 0;
		stackPolishPointer = 0;
		traverseTree(node);
		System.gc();
		// A do-while works because the tree always has at least its root node. When the tree stack
		// empties, the single value left on stackPolish is the result.
		do {
			String op = popStackTree();
			if ("||".equals(op)) {
				boolean result = false;
				// The right operand is popped first. Both operands are always popped, so "||" and
				// "&&" never short-circuit.
				int e2 = popStackPolish();
				if (popStackPolish() != 0 || e2 != 0)
					result = ret;
				pushStackPolish(result ? 1 : 0);
			} else if ("&&".equals(op)) {
				boolean result = false;
				int e2 = popStackPolish();
				if (popStackPolish() != 0 && e2 != 0)
					result = ret;
				pushStackPolish(result ? 1 : 0);
			} else if ("|".equals(op)) {
				pushStackPolish(popStackPolish() | popStackPolish());
			} else if ("^".equals(op)) {
				pushStackPolish(popStackPolish() ^ popStackPolish());
			} else if ("&".equals(op)) {
				pushStackPolish(popStackPolish() & popStackPolish());
			} else if ("==".equals(op)) {
				boolean e1 = false;
				boolean e2 = false;
				boolean result = false;
				e2 = popStackPolish() == popStackPolish();
				e1 = e2;
				if (e1)
					result = ret;
				pushStackPolish(result ? 1 : 0);
			} else if ("!=".equals(op)) {
				boolean e1 = false;
				boolean e2 = false;
				boolean result = false;
				e2 = popStackPolish() == popStackPolish();
				e1 = !e2;
				if (e1)
					result = ret;
				pushStackPolish(result ? 1 : 0);
			} else if ("<".equals(op)) {
				int e1 = 0;
				int e2 = 0;
				boolean result = false;
				e2 = popStackPolish();
				e1 = popStackPolish();
				if (e1 < e2)
					result = ret;
				pushStackPolish(result ? 1 : 0);
			} else if (">".equals(op)) {
				int e1 = 0;
				int e2 = 0;
				boolean result = false;
				e2 = popStackPolish();
				e1 = popStackPolish();
				if (e1 > e2)
					result = ret;
				pushStackPolish(result ? 1 : 0);
			} else if ("<=".equals(op)) {
				int e1 = 0;
				int e2 = 0;
				boolean result = false;
				e2 = popStackPolish();
				e1 = popStackPolish();
				if (e1 <= e2)
					result = ret;
				pushStackPolish(result ? 1 : 0);
			} else if (">=".equals(op)) {
				int e1 = 0;
				int e2 = 0;
				boolean result = false;
				e2 = popStackPolish();
				e1 = popStackPolish();
				if (e1 >= e2)
					result = ret;
				pushStackPolish(result ? 1 : 0);
			} else if ("+".equals(op)) {
				pushStackPolish(popStackPolish() + popStackPolish());
			} else if ("-".equals(op)) {
				// Operand order matters for "-", "/" and "%": e2 is the right side. "10-3" pushes
				// 10 then 3 and gives 7. A zero right side makes "/" and "%" throw
				// ArithmeticException.
				int e2 = popStackPolish();
				pushStackPolish(popStackPolish() - e2);
			} else if ("*".equals(op)) {
				pushStackPolish(popStackPolish() * popStackPolish());
			} else if ("/".equals(op)) {
				int e2 = popStackPolish();
				pushStackPolish(popStackPolish() / e2);
			} else if ("%".equals(op)) {
				int e2 = popStackPolish();
				pushStackPolish(popStackPolish() % e2);
			} else if (Operator.STRNEG.equals(op)) {
				pushStackPolish(-popStackPolish());
			} else if (Operator.STRNOT.equals(op)) {
				pushStackPolish((popStackPolish() == 0) ? (ret ? 1 : 0) : 0);
			} else if (Operator.STRINV.equals(op)) {
				pushStackPolish(~popStackPolish());
			} else {
				// Any token that is not an operator is a leaf: a literal or a flag reference such
				// as "f3", "s10" or "-5".
				pushStackPolish(expressionToInt(op));
			}
		} while (0 < stackTreePointer);
		if (0 == popStackPolish()) {
			ret = false;
		}
		return ret;
	}

	/**
	 * i is the position among the shown options. The select flag records select[i].index, the
	 * option's position in the script, while local flag 0 receives i itself, so they differ once
	 * any option was hidden. When the label jump or file load fails, the phase moves to script
	 * loading under the built script path.
	 */
	public void decidedSelectMenu(int i) {
		LogUtil.log("--decidedSelectMenu");
		if (!gotoLabelorFile(select[i].label)) {
			LogUtil.log("--decidedSelectMenu:http");
			avg.localdata.script.getStatus().setName(ScriptPath
					+ select[i].label + ScriptExt);
			avg.setPhase(TStatus.PScriptLoad);
			avg.setPhaseStack();
			avg.setPhase(TStatus.PScriptWaitedToRead);
		} else {
			avg.setPhase(TStatus.PScriptTick);
		}
		if (avg.isSelectFlag()) {
			avg.globaldata.flags.addSelectFlag(selectNo, select[i].index);
		}
		avg.localdata.flags.setLocalFlag(0, i);
	}

	/**
	 * Builds the tree, flattens it, then evaluates it in postfix order. "2+f1*3" with local flag 1
	 * equal to 4 splits at '+' and gives 2+(4*3) = 14. Comparisons and logical operators give 1 or
	 * 0.
	 */
	public int getExpression(String exp) {
		Node node = new Node();
		node.expression = null;
		node.left = null;
		node.right = null;
		node.expression = removeExpressionBracket(exp);
		divideExpression(node);
		stackTreePointer = 0;
		stackPolishPointer = 0;
		traverseTree(node);
		System.gc();
		do {
			String op = popStackTree();
			if ("||".equals(op)) {
				boolean result = false;
				int e2 = popStackPolish();
				if (popStackPolish() != 0 || e2 != 0)
					result = true;
				pushStackPolish(result ? 1 : 0);
			} else if ("&&".equals(op)) {
				boolean result = false;
				int e2 = popStackPolish();
				if (popStackPolish() != 0 && e2 != 0)
					result = true;
				pushStackPolish(result ? 1 : 0);
			} else if ("|".equals(op)) {
				pushStackPolish(popStackPolish() | popStackPolish());
			} else if ("^".equals(op)) {
				pushStackPolish(popStackPolish() ^ popStackPolish());
			} else if ("&".equals(op)) {
				pushStackPolish(popStackPolish() & popStackPolish());
			} else if ("==".equals(op)) {
				boolean e1 = false;
				boolean e2 = false;
				boolean result = false;
				e2 = popStackPolish() == popStackPolish();
				e1 = e2;
				if (e1)
					result = true;
				pushStackPolish(result ? 1 : 0);
			} else if ("!=".equals(op)) {
				boolean e1 = false;
				boolean e2 = false;
				boolean result = false;
				e2 = popStackPolish() == popStackPolish();
				e1 = !e2;
				if (e1)
					result = true;
				pushStackPolish(result ? 1 : 0);
			} else if ("<".equals(op)) {
				int e1 = 0;
				int e2 = 0;
				boolean result = false;
				e2 = popStackPolish();
				e1 = popStackPolish();
				if (e1 < e2)
					result = true;
				pushStackPolish(result ? 1 : 0);
			} else if (">".equals(op)) {
				int e1 = 0;
				int e2 = 0;
				boolean result = false;
				e2 = popStackPolish();
				e1 = popStackPolish();
				if (e1 > e2)
					result = true;
				pushStackPolish(result ? 1 : 0);
			} else if ("<=".equals(op)) {
				int e1 = 0;
				int e2 = 0;
				boolean result = false;
				e2 = popStackPolish();
				e1 = popStackPolish();
				if (e1 <= e2)
					result = true;
				pushStackPolish(result ? 1 : 0);
			} else if (">=".equals(op)) {
				int e1 = 0;
				int e2 = 0;
				boolean result = false;
				e2 = popStackPolish();
				e1 = popStackPolish();
				if (e1 >= e2)
					result = true;
				pushStackPolish(result ? 1 : 0);
			} else if ("+".equals(op)) {
				pushStackPolish(popStackPolish() + popStackPolish());
			} else if ("-".equals(op)) {
				int e2 = popStackPolish();
				pushStackPolish(popStackPolish() - e2);
			} else if ("*".equals(op)) {
				pushStackPolish(popStackPolish() * popStackPolish());
			} else if ("/".equals(op)) {
				int e2 = popStackPolish();
				pushStackPolish(popStackPolish() / e2);
			} else if ("%".equals(op)) {
				int e2 = popStackPolish();
				pushStackPolish(popStackPolish() % e2);
			} else if (Operator.STRNEG.equals(op)) {
				pushStackPolish(-popStackPolish());
			} else if (Operator.STRNOT.equals(op)) {
				pushStackPolish((popStackPolish() == 0) ? 1 : 0);
			} else if (Operator.STRINV.equals(op)) {
				pushStackPolish(~popStackPolish());
			} else {
				pushStackPolish(expressionToInt(op));
			}
		} while (0 < stackTreePointer);

		return popStackPolish();
	}

	public int getScriptCounter() {
		return scriptCounter;
	}

	public int getScriptSourceSize() {
		int size = 0;
		if (null != scriptSource) size = scriptSource.size();
		return size;
	}

	/**
	 * A label in the current file wins. Only when none matches is the name loaded as a script file
	 * through nextScript. Returns false only when that load fails, in which case the counter has
	 * been moved back by one.
	 */
	public boolean gotoLabelorFile(String name) {
		boolean ret = true;
		int index = gotoLabel(name);
		if (-1 != index) {
			Log.v("转到标签", name);
			scriptCounter = index;
		} else {
			Log.v("转到脚本文件", name);
			ret = nextScript(name);
		}
		return ret;
	}

	public boolean isLoading() {
		return scriptLoadingFlag;
	}

	public void loadInitialScript() {
		TScript.this.loadScript(InitialScriptFileName);
	}

	public boolean loadScript(String file) {
		Log.v("Tscript加载脚本文件名:", file);
		String targetFileName;
		boolean ret = true;
		targetFileName = ScriptPath.concat(file).concat(ScriptExt);
		avg.localdata.script.getStatus().setName(targetFileName);
		List<String> source = avg.tstorage.loadScript(targetFileName);
		// A missing script stays "loading": Avg takes it to phase 47, which goes back to the title.
		scriptLoadingFlag = (source == null);
		if (source == null) return false;
		Log.v("文件中命令长度:", String.valueOf(source.size()));
		scriptSource = source;

		scriptCounter = 0;
		scriptLoadingFlag = false;
		initializeKidoku();
		int i;
		for (i = 0; i < moveWait.length; i++) {
			moveWait[i] = false;
		}
		for (i = 0; i < zoomWait.length; i++) {
			zoomWait[i] = false;
		}
		for (i = 0; i < alphaWait.length; i++) {
			alphaWait[i] = false;
		}
		return ret;
	}

	public boolean nextScript(String file) {
		boolean ret = false;
		String currentScriptName = avg.localdata.script.getStatus().getName();
		if (!loadScript(file)) {
			avg.localdata.script.getStatus().setName(currentScriptName);
			scriptCounter--;
		} else {
			avg.localdata.script.getStatus().setName2(file);
			avg.localdata.script.getStatus().setCounter(0);
			ret = true;
		}
		return ret;
	}

	public void setScriptCounter(int counter) {
		scriptCounter = counter;
	}

	/**
	 * Each call runs at most one analysis() result: one command or one message block. Commands
	 * that set a phase hand control to another state, and the caller calls tick again later. Once
	 * the counter is at or past the end of the file, it does nothing.
	 */
	public void tick() {
		int i = 0;
		if (scriptCounter < scriptSource.size()) {
			// A wait flag stays set only while the canvas reports that layer still animating, and
			// no line runs meanwhile. Slot 0 is the background and slots 1 to 6 are CG layers.
			for (i = 0; i < moveWait.length; i++) {
				if ((moveWait[i]) && avg.tcanvas.isMove(i)) {
					return;
				}
				moveWait[i] = false;
			}
			for (i = 0; i < zoomWait.length; i++) {
				if ((zoomWait[i]) && avg.tcanvas.isZoom(i)) {
					return;
				}
				zoomWait[i] = false;
			}
			for (i = 0; i < alphaWait.length; i++) {
				if ((alphaWait[i]) && avg.tcanvas.isAlpha(i)) {
					return;
				}
				alphaWait[i] = false;
			}
			// Captured before analysis() advances, so save points made by this line's command
			// refer to the command line itself.
			scriptNameSave = avg.localdata.script.getStatus().getName();
			scriptCounterSave = scriptCounter;
			int lineType = ScNone;
			lineType = analysis();
			if (SCommand == lineType) {
				// "#bga" shows an image only when adult mode is off. packDataType chooses the
				// folder: type 2 sends "bg" names to bg/, "ev" names to ev/ and others to cg/, and
				// type 3 sends names starting "ea" to "ee" to ev/. Names shorter than two
				// characters would make substring(0, 2) throw in types 2 and 3.
				if (("bg".equals(scriptCommand[0]))
						|| (("bga".equals(scriptCommand[0])) && (!avg.settings.adultMode))) {
					String fname = null;
					if (0 == avg.settings.packDataType) {
						fname = BGPath.concat(scriptCommand[1]).concat(BGExt);
					} else if (1 == avg.settings.packDataType) {
						fname = BGPath.concat(scriptCommand[1]).concat(BGExt);
					} else if (2 == avg.settings.packDataType) {
						if ("bg".equals(scriptCommand[1].substring(0, 2))) {
							fname = BGPath.concat(scriptCommand[1]).concat(
									BGExt);
						} else if ("ev".equals(scriptCommand[1]
								.substring(0, 2))) {
							fname = EVPath.concat(scriptCommand[1]).concat(
									BGExt);
						} else {
							fname = CGPath.concat(scriptCommand[1]).concat(
									CGExt);
						}
					} else if (3 == avg.settings.packDataType) {
						if ("ea".equals(scriptCommand[1].substring(0, 2))
								|| "eb"
										.equals(scriptCommand[1].substring(0, 2))
								|| "ec"
										.equals(scriptCommand[1].substring(0, 2))
								|| "ed"
										.equals(scriptCommand[1].substring(0, 2))
								|| "ee"
										.equals(scriptCommand[1].substring(0, 2))) {
							fname = EVPath.concat(scriptCommand[1]).concat(
									BGExt);
						} else
							fname = BGPath.concat(scriptCommand[1])
									.concat(BGExt);
					} else if (4 == avg.settings.packDataType) {
						fname = BGPath.concat(scriptCommand[1]).concat(BGExt);
					}
					avg.tcanvas.loadBGImage(fname);
					// Showing an image also unlocks its album entry when albumdata knows the name.
					i = avg.albumdata.getAlbumGlobalIndex(scriptCommand[1]);
					if (-1 != i) {
						avg.globaldata.flags.setAlbumFlag(i, true);
					}
					// "#bg name x y" has four tokens and also sets the position. Shorter forms
					// keep the canvas's current position.
					if (4 <= scriptCommand.length) {
						avg.tcanvas.setBGPos(TF.strToInt(scriptCommand[2]),
								TF.strToInt(scriptCommand[3]));
					}
				} else if ("bga".equals(scriptCommand[0])) {
					// in adult mode "bga" only clears the background
					avg.tcanvas.loadBGColor(0);
				}
				if ((null != scriptSource)
						&& (scriptCounter <= scriptSource.size())) {
					// "#bgc red" uses the named ARGB value. Any other token is parsed as a number,
					// such as a 24-bit RGB value, and the background is reset to position 0,0 in
					// both cases.
					if ("bgc".equals(scriptCommand[0])) {
						for (i = 0; i < ColorNameTable.length; i++) {
							if (!scriptCommand[1].equals(ColorNameTable[i])) {
								continue;
							}
							avg.tcanvas.loadBGColor(ColorValueTable[i]);
							avg.tcanvas.setBGPos(0, 0);
							break;
						}
						// A colour not in the table: ORs in full alpha so it is always opaque.
						if (ColorNameTable.length == i) {
							avg.tcanvas.loadBGColor(0xff000000 | TF.strToInt(scriptCommand[1]));
							avg.tcanvas.setBGPos(0, 0);
						}
					} else {
						if ("bgpos".equals(scriptCommand[0])) {
							avg.tcanvas
									.setBGPos(TF
											.strToInt(scriptCommand[1]), TF.strToInt(scriptCommand[2]));
						} else {
							if ("bgposadd".equals(scriptCommand[0])) {
								avg.tcanvas
										.addBGPos(TF.strToInt(scriptCommand[1]),
												TF.strToInt(scriptCommand[2]));
							} else {
								// Form "#cg layer name [x y]". The layer number is token 1, and
								// the optional positions are full expressions, so they may use
								// flags. With packDataType 0 the bg/ path is used whenever
								// isFileExistsPack returns non-zero for the cg/ path.
								if (("cg".equals(scriptCommand[0]))
										|| (("cga".equals(scriptCommand[0])) && (!avg.settings.adultMode))) {
									String fname = null;
									if (0 == avg.settings.packDataType) {
										fname = CGPath.concat(
												scriptCommand[2])
												.concat(CGExt);
										if (0 != avg.tstorage
												.isFileExistsPack(fname)) {
											fname = BGPath.concat(
													scriptCommand[2]).concat(
													BGExt);
										}
									} else if (1 == avg.settings.packDataType) {
										// Type 1 builds the folder from the first letter plus
										// "x/": "a12" becomes "ax/a12" followed by CGExt.
										fname = scriptCommand[2].substring(0,
												1)
												+ "x/"
												+ scriptCommand[2]
												+ CGExt;
									} else if (2 == avg.settings.packDataType) {

										if ("bg".equals(scriptCommand[2]
												.substring(0, 2))) {
											fname = BGPath.concat(
													scriptCommand[2]).concat(
													BGExt);
										} else if ("ev"
												.equals(scriptCommand[2]
														.substring(0, 2))) {
											fname = EVPath.concat(
													scriptCommand[2]).concat(
													BGExt);
										} else {
											fname = CGPath.concat(
													scriptCommand[2]).concat(
													CGExt);
										}
									} else if (3 == avg.settings.packDataType) {
										fname = CGPath.concat(
												scriptCommand[2]).concat(
												CGExt);
									} else if (4 == avg.settings.packDataType) {
										// Type 4: names whose first character is '0' to '8' come
										// from cg/, and all others from cg2/.
										char c0 = scriptCommand[2].charAt(0);
										if (c0 >= '0' && c0 < '9')
											fname = CGPath.concat(scriptCommand[2]).concat(CGExt);
										else
											fname = "cg2/".concat(scriptCommand[2]).concat(CGExt);
									}
									avg.tHttp.clearErrorStatus();
									i = TF.strToInt(scriptCommand[1]);
									avg.tcanvas.loadCGImage(i, fname);
									if (4 == avg.settings.packDataType) {
										String albumstr = null;
										// Type 4 album keys replace a leading "cut" with "b":
										// "cut05" unlocks album entry "b05". The name needs at
										// least three characters for substring(0, 3).
										if ("cut".equals(scriptCommand[2].substring(0, 3))) {
											albumstr = "b" + scriptCommand[2].substring(3);
										} else {
											albumstr = scriptCommand[2];
										}
										LogUtil.log("albumstr:" + albumstr);
										int albumId = avg.albumdata
												.getAlbumGlobalIndex(albumstr);
										if (-1 != albumId) {
											avg.globaldata.flags
													.setAlbumFlag(albumId,
															true);
										}
									} else {
										int albumId = avg.albumdata
												.getAlbumGlobalIndex(scriptCommand[2]);
										if (-1 != albumId) {
											avg.globaldata.flags
													.setAlbumFlag(albumId,
															true);
										}
									}
									if (5 > scriptCommand.length) {
										avg.tcanvas.setCGPos(i, 0, 0);
									} else {
										int xPos = getExpression(scriptCommand[3]);
										int yPos = getExpression(scriptCommand[4]);
										avg.tcanvas.setCGPos(i, xPos, yPos);
									}
								} else if ("setscale".equals(scriptCommand[0])) {
									// image[0] is the background and image[1+n] is CG layer n, the
									// same layout the wait arrays use.
									if ("bg".equals(scriptCommand[1]))
										avg.localdata.image[0]
												.setScale(TF
														.strToInt(scriptCommand[2]));
									else if ("cg".equals(scriptCommand[1]))
										avg.localdata.image[1 + TF
												.strToInt(scriptCommand[2])]
												.setScale(TF
														.strToInt(scriptCommand[3]));
								} else if ("setalpha".equals(scriptCommand[0])) {
									int alpha = TF.strToInt(scriptCommand[2]);
									avg.localdata.image[1 + TF
											.strToInt(scriptCommand[1])]
											.setAlpha(alpha);
								} else if ("clearcg"
										.equals(scriptCommand[0])) {
									if ("all".equals(scriptCommand[1]))
										avg.tcanvas.destroyCGImage();
									else
										avg.tcanvas.destroyCGImage(TF
												.strToInt(scriptCommand[1]));
								} else if ("cgpos".equals(scriptCommand[0])) {
									avg.tcanvas
											.setCGPos(
													TF.strToInt(scriptCommand[1]),
													TF.strToInt(scriptCommand[2]),
													TF.strToInt(scriptCommand[3]));
								} else if ("cgposadd"
										.equals(scriptCommand[0])) {
									avg.tcanvas
											.addCGPos(
													TF.strToInt(scriptCommand[1]),
													TF.strToInt(scriptCommand[2]),
													TF.strToInt(scriptCommand[3]));
								} else if ("cgpriority".equals(scriptCommand[0])) {
									// Each digit of the token is a layer number, and its position
									// is the priority given to it. "#cgpriority 201" gives layer 2
									// priority 0, layer 0 priority 1 and layer 1 priority 2.
									for (i = 0; i < scriptCommand[1].length(); i++) {
										avg.tcanvas.setCGPriority(scriptCommand[1].charAt(i) - '0', i);
									}
								} else if ("move".equals(scriptCommand[0])) {
									// "#move bg x y" runs over 1000 ms and passes the background's
									// current alpha. "#move bg x y t" passes the given time
									// instead. "#move bg wait" only raises the flag that makes
									// tick wait.
									if ("bg".equals(scriptCommand[1])) {
										if ("wait".equals(scriptCommand[2])) {
											moveWait[0] = true;
										} else {
											if (4 == scriptCommand.length) {
												avg.tcanvas
														.setBGMove(
																TF.strToInt(scriptCommand[2]),
																TF.strToInt(scriptCommand[3]),
																1000,
																avg.localdata.image[0]
																		.getAlpha());
											} else if (5 <= scriptCommand.length) {
												avg.tcanvas
														.setBGMove(
																TF.strToInt(scriptCommand[2]),
																TF.strToInt(scriptCommand[3]),
																TF.strToInt(scriptCommand[4]));
											}
										}
									}
									// "#move cg n x y" defaults to 1000 ms. Six tokens add a time,
									// and seven or more add one more argument. "#move cg n wait"
									// waits on layer slot 1+n, and "#move cg wait" waits on every
									// CG slot from 1 upward.
									if ("cg".equals(scriptCommand[1])) {
										if ("wait".equals(scriptCommand[2])) {
											for (i = 1; i < TData.ImageLayerCount; i++) {
												moveWait[i] = true;
											}
										} else {
											i = TF.strToInt(scriptCommand[2]);
											if ("wait".equals(scriptCommand[3])) {
												moveWait[1 + i] = true;
											} else {
												if (5 == scriptCommand.length) {
													avg.tcanvas
															.setCGMove(
																	i,
																	TF.strToInt(scriptCommand[3]),
																	TF.strToInt(scriptCommand[4]),
																	1000);
												} else if (6 == scriptCommand.length) {
													avg.tcanvas
															.setCGMove(
																	i,
																	TF.strToInt(scriptCommand[3]),
																	TF.strToInt(scriptCommand[4]),
																	TF.strToInt(scriptCommand[5]));
												} else if (7 <= scriptCommand.length) {
													avg.tcanvas
															.setCGMove(
																	i,
																	TF.strToInt(scriptCommand[3]),
																	TF.strToInt(scriptCommand[4]),
																	TF.strToInt(scriptCommand[5]),
																	TF.strToInt(scriptCommand[6]));
												}
											}
										}
									}
									if ("wait".equals(scriptCommand[1])) {
										for (i = 1; i < TData.ImageLayerCount; i++) {
											moveWait[i] = true;
										}
									}
								} else if ("zoom".equals(scriptCommand[0])) {
									if ("bg".equals(scriptCommand[1])) {
										if ("wait".equals(scriptCommand[2])) {
											zoomWait[0] = true;
										} else {
											// "#zoom bg scale" uses 1000 ms, four tokens give a
											// time, and six or more pass two more numbers. The
											// scale goes through TF.strToFloat, so fractional
											// values are allowed.
											if (3 == scriptCommand.length) {
												avg.tcanvas
														.setBGZoom(
																TF.strToFloat(scriptCommand[2]),
																1000);
											} else if (4 == scriptCommand.length) {
												avg.tcanvas
														.setBGZoom(
																TF.strToFloat(scriptCommand[2]),
																TF.strToInt(scriptCommand[3]));
											} else if (6 <= scriptCommand.length) {
												avg.tcanvas
														.setBGZoom(
																TF.strToFloat(scriptCommand[2]),
																TF.strToInt(scriptCommand[3]),
																TF.strToInt(scriptCommand[4]),
																TF.strToInt(scriptCommand[5]));
											}
										}
									}
									if ("cg".equals(scriptCommand[1])) {
										if ("wait".equals(scriptCommand[2])) {
											for (i = 1; i < TData.ImageLayerCount; i++) {
												zoomWait[i] = true;
											}
										} else {
											i = TF.strToInt(scriptCommand[2]);
											if ("wait".equals(scriptCommand[3])) {
												zoomWait[1 + i] = true;
											} else {
												if (4 == scriptCommand.length) {
													avg.tcanvas.setCGZoom(i,
															TF.strToFloat(scriptCommand[3]),
															1000);
												}
												if (5 == scriptCommand.length) {
													avg.tcanvas
															.setCGZoom(
																	i,
																	TF.strToFloat(scriptCommand[3]),
																	TF.strToInt(scriptCommand[4]));
												}
												if (7 == scriptCommand.length) {
													avg.tcanvas
															.setCGZoom(
																	i,
																	TF.strToFloat(scriptCommand[3]),
																	TF.strToInt(scriptCommand[4]),
																	TF.strToInt(scriptCommand[5]),
																	TF.strToInt(scriptCommand[6]));
												}
											}
										}
									}
									if ("wait".equals(scriptCommand[1])) {
										for (i = 1; i < TData.ImageLayerCount; i++) {
											zoomWait[i] = true;
										}
									}
								} else if ("alpha".equals(scriptCommand[0])) {
									if ("bg".equals(scriptCommand[1])) {
										if ("wait".equals(scriptCommand[2])) {
											alphaWait[0] = true;
										} else {
											if (3 == scriptCommand.length) {
												avg.tcanvas
														.setBGAlpha(
																TF.strToInt(scriptCommand[2]),
																1000);
											} else if (4 <= scriptCommand.length) {
												avg.tcanvas
														.setBGAlpha(
																TF.strToInt(scriptCommand[2]),
																TF.strToInt(scriptCommand[3]));
											}
										}
									}
									if ("cg".equals(scriptCommand[1])) {
										if ("wait".equals(scriptCommand[2])) {
											for (i = 1; i < TData.ImageLayerCount; i++) {
												alphaWait[i] = true;
											}
										} else {
											i = TF.strToInt(scriptCommand[2]);
											if ("wait".equals(scriptCommand[3])) {
												alphaWait[1 + i] = true;
											} else {
												if (4 == scriptCommand.length) {
													avg.tcanvas
															.setCGAlpha(
																	i,
																	TF.strToInt(scriptCommand[3]),
																	1000);
												}
												if (5 == scriptCommand.length) {
													avg.tcanvas
															.setCGAlpha(
																	i,
																	TF.strToInt(scriptCommand[3]),
																	TF.strToInt(scriptCommand[4]));
												}
											}
										}
									}
									// Unlike "#move wait" and "#zoom wait", "#alpha wait" starts
									// at slot 0, so it also waits on the background's fade.
									if ("wait".equals(scriptCommand[1])) {
										for (i = 0; i < TData.ImageLayerCount; i++) {
											alphaWait[i] = true;
										}
									}
								} else if ("anime".equals(scriptCommand[0])) {
									// "#anime" itself starts nothing. It only raises move, zoom
									// and alpha wait flags together, for the background, one CG
									// layer, all CG layers, or every slot in the case of "#anime
									// wait".
									if ("bg".equals(scriptCommand[1])) {
										if ("wait".equals(scriptCommand[2])) {
											moveWait[0] = true;
											zoomWait[0] = true;
											alphaWait[0] = true;
										}
									} else if ("cg".equals(scriptCommand[1])) {
										if ("wait".equals(scriptCommand[2])) {
											for (i = 1; i < TData.ImageLayerCount; i++) {
												moveWait[i] = true;
												zoomWait[i] = true;
												alphaWait[i] = true;
											}
										} else {
											i = TF.strToInt(scriptCommand[2]);
											if ("wait".equals(scriptCommand[3])) {
												moveWait[1 + i] = true;
												zoomWait[1 + i] = true;
												alphaWait[1 + i] = true;
											}
										}
									} else if ("wait".equals(scriptCommand[1])) {
										for (i = 0; i < TData.ImageLayerCount; i++) {
											moveWait[i] = true;
											zoomWait[i] = true;
											alphaWait[i] = true;
										}
									}
								} else if ("face".equals(scriptCommand[0])) {
									// Face images always come from the cg/ folder with CGExt. Four
									// or more tokens add x and y numbers for the face window.
									if ("clear".equals(scriptCommand[1])) {
										avg.tMessage.meswin
												.setFaceWindow("clear");
									} else if (4 > scriptCommand.length) {
										avg.tMessage.meswin
												.setFaceWindow(CGPath
														+ scriptCommand[1]
														+ CGExt);
									} else {
										avg.tMessage.meswin.setFaceWindow(
												CGPath + scriptCommand[1]+ CGExt, TF
														.strToInt(scriptCommand[2]),
												TF.strToInt(scriptCommand[3]));
									}
								} else if (("wipe".equals(scriptCommand[0]) || "wipe2"
										.equals(scriptCommand[0]))) {
									// Token 2 is the time. For the four scroll wipes the same
									// token also sets the scroll pitch, which defaults to 1 when
									// absent. An unknown name is used as a mask image: a stepped
									// mask without a time, a timed mask with one.
									int time = 0;
									int wipe_code = -1;
									if (3 <= scriptCommand.length)
										time = TF.strToInt(scriptCommand[2]);
									for (i = 0; i < WipeNameTable.length; i++) {
										if (!scriptCommand[1]
												.equals(WipeNameTable[i]))
											continue;
										wipe_code = WipeValueTable[i];
										break;
									}
									if (wipe_code == -1) {
										if (3 > scriptCommand.length) {
											avg.tcanvas
													.setWipe(TCanvas.WipeMaskStep,
															scriptCommand[1],
															time);
										} else {
											avg.tcanvas
													.setWipe(TCanvas.WipeMask,
															scriptCommand[1],
															time);
										}
									} else {
										if ((wipe_code == TCanvas.WipeScrollUp)
												|| (wipe_code == TCanvas.WipeScrollDown)
												|| (wipe_code == TCanvas.WipeScrollLeft)
												|| (wipe_code == TCanvas.WipeScrollRight)) {
											i = 1;
											if (3 <= scriptCommand.length)
												i = TF
														.strToInt(scriptCommand[2]);
											avg.tcanvas
													.setScrollPitch(i);
										}
										if ("wipe".equals(scriptCommand[0]))
											avg.tcanvas
													.setWipe(
															wipe_code,
															null,
															time);
										else
											avg.tcanvas
													.setWipe2(
															wipe_code,
															null,
															time);
									}
								} else if ("bgm".equals(scriptCommand[0])) {
									if ("stop".equals(scriptCommand[1])) {
										avg.tmediaplayer
												.stop(
														TMediaPlayer.TrackBGM,
														true);
										avg.localdata.script
												.setBGM(null, 0);
									} else {
										// "#bgm 3 2" plays "bgm/bgm03.snd" with count 2. The
										// number is zero-padded to two digits. The file and count
										// are also stored in the script state, and "stop" clears
										// them.
										int count = 0;
										if (3 <= scriptCommand.length)
											count = TF.strToInt(scriptCommand[2]);
										String fname = null;
										fname = BGMPath.concat(String.format("bgm%02d",
												TF.strToInt(scriptCommand[1]))).concat(BGMExt);
										avg.tmediaplayer
												.play(
														TMediaPlayer.TrackBGM,
														fname,
														false,
														count);
										avg.localdata.script
												.setBGM(fname, count);
									}
								} else if ("se".equals(scriptCommand[0])) {
									if ("stop".equals(scriptCommand[1])) {
										avg.tmediaplayer
												.stop(
														TMediaPlayer.TrackSE0,
														true);
									} else if ("wait".equals(scriptCommand[1])) {
										avg.startSEWait();
									} else {
										// The play count defaults to 1 here and for "#se2", unlike
										// #bgm's 0. "#se2" uses the raw name with ".resogg" and no
										// folder.
										int count = 1;
										if (3 <= scriptCommand.length)
											count = TF.strToInt(scriptCommand[2]);
										String fname = SEPath.concat(scriptCommand[1]).concat(SEExt);
										avg.tmediaplayer
												.play(
														TMediaPlayer.TrackSE0,
														fname,
														false,
														count);
									}
								} else if ("se2".equals(scriptCommand[0])) {
									int count = 1;
									if (3 <= scriptCommand.length)
										count = TF.strToInt(scriptCommand[2]);
									String fname = scriptCommand[1].concat(".resogg");
									avg.tmediaplayer
											.play(
													TMediaPlayer.TrackSE0,
													fname,
													false,
													count);
								} else if ("voice".equals(scriptCommand[0])) {
									if ("stop".equals(scriptCommand[1])) {
										avg.tmediaplayer
										.stop(
												TMediaPlayer.TrackVoice,
												true);
									} else {
										// "#voice name" records the name for the backlog and saves
										// even when it is not played. It plays only with volume
										// above 0, voice mode on and skip off. "#voice wait"
										// clears the recorded name and starts the voice wait.
										if ("wait"
												.equals(scriptCommand[1])) {
											avg.localdata.script
													.setVoice(null);
											avg.startVoiceWait();
										} else {
										// voice (voiceName)
										avg.localdata.script
												.setVoice(scriptCommand[1]);
										if ((avg.globaldata.environment
												.getVoiceVolume() > 0)
												&& (avg.globaldata.environment
														.getVoiceMode())&& !avg.isSkip()) {
											avg.tmediaplayer
													.playVoice(
															scriptCommand[1]);
										}
										}
									}
								} else if ("if".equals(scriptCommand[0])) {
									Log.v("逻辑语句IF:",scriptCommand[0]+ " "+scriptCommand[1]);
									// A false condition with a jump label does nothing and falls
									// through to the next line. A block #if whose #else or #endif
									// is not found gets -1 from gotoElse, and the counter becomes
									// 0.
									if (this.checkExpression(scriptCommand[1])) {
										Log.v("逻辑语句IF:", "进入为真逻辑");
										if (3 <= scriptCommand.length) {
												gotoLabelorFile(scriptCommand[2]);
										}
									} else {
										// Two forms exist. "#if expr label" jumps only when true
										// and simply falls through when false. "#if expr" alone
										// opens a block, and false moves to the line after the
										// matching #else or #endif.
										if (3 > scriptCommand.length) {
											Log.v("逻辑语句IF:", "进入为假逻辑");
											Log.v("逻辑语句IF:初始行号", String.valueOf(scriptCounter));
											scriptCounter = gotoElse(scriptCounter) + 1;
											Log.v("逻辑语句IF:结束行号", String.valueOf(scriptCounter));
										}
									}
								} else if ("else"
										.equals(scriptCommand[0])) {
									Log.v("逻辑语句ELSE:初始行号", String.valueOf(scriptCounter));
									// Reached only after a true block ran up to its #else. The
									// counter lands on the #endif line itself, which does nothing
									// on the next tick.
									scriptCounter = gotoEndif(scriptCounter);
									Log.v("逻辑语句ELSE:结束行号", String.valueOf(scriptCounter));
								} else if ("endif".equals(scriptCommand[0])) {
								} else if ("goto".equals(scriptCommand[0])) {
									gotoLabelorFile(scriptCommand[1]);
								} else if ("next".equals(scriptCommand[0])) {
									// #next and #call first save the position of their own line to
									// slot 0. #next2 and #call2 set the same position without
									// saving.
									avg.localdata.script.getStatus()
											.setName2(scriptNameSave);
									avg.localdata.script.getStatus()
											.setCounter(scriptCounterSave);
									avg.tSaveLoad.save(0);
									nextScript(scriptCommand[1]);
								} else if ("next2".equals(scriptCommand[0])) {
									avg.localdata.script.getStatus()
											.setName2(scriptNameSave);
									avg.localdata.script.getStatus()
											.setCounter(scriptCounterSave);
									nextScript(scriptCommand[1]);
								} else if ("call".equals(scriptCommand[0])) {
									avg.localdata.script.getStatus()
											.setName2(scriptNameSave);
									avg.localdata.script.getStatus()
											.setCounter(scriptCounterSave);
									avg.tSaveLoad.save(0);

									String[] commands2 = scriptCommand[1]
											.split(":");
									callScript(commands2[0]);
									if (2 <= commands2.length)
										gotoLabelorFile(commands2[1]);
								} else if ("call2".equals(scriptCommand[0])) {
									avg.localdata.script.getStatus()
											.setName2(scriptNameSave);
									avg.localdata.script.getStatus()
											.setCounter(scriptCounterSave);
									String[] commands2 = scriptCommand[1]
											.split(":");
									callScript(commands2[0]);
									if (2 <= commands2.length)
										gotoLabelorFile(commands2[1]);
								} else if ("return".equals(scriptCommand[0])) {
									avg.localdata.script.getStatus()
											.setName2(scriptNameSave);
									avg.localdata.script.getStatus()
											.setCounter(scriptCounterSave);
									avg.tSaveLoad.save(0);
									returnScript();
								} else if ("return2".equals(scriptCommand[0])) {
									avg.localdata.script.getStatus()
											.setName2(scriptNameSave);
									avg.localdata.script.getStatus()
											.setCounter(scriptCounterSave);
									returnScript();
								} else if ("select".equals(scriptCommand[0])) {
									// Selection always stops skip and auto unless debugFlag is
									// set. The slot 0 save made before the menu lets a reload show
									// the menu again.
									if (!avg.debugFlag) {
										avg.setSkipFlag(false);
										avg.setAutoFlag(false);
										avg.tcanvas
												.setIconMode(TCanvas.ModeOff);
									}
									vibrate(VibrateCount);
									avg.localdata.script.getStatus()
											.setName2(scriptNameSave);
									avg.localdata.script.getStatus()
											.setCounter(scriptCounterSave);
									avg.tSaveLoad.save(0);
									// #select shows every option: both masks are -1, so all bits
									// are set. The labels are tokens 1 and onward, one option per
									// label.
									if (setSelectMenu(
											scriptCommand.length - 1,
											-1,
											-1, 1)) {
										avg.tSelect
												.makeSelect(select);
										avg.setPhase(TStatus.PSelectTick);
									}
								} else if ("fselect"
										.equals(scriptCommand[0])) {
									if (!avg.debugFlag) {
										avg.setSkipFlag(false);
										avg.setAutoFlag(false);
										avg.tcanvas
												.setIconMode(TCanvas.ModeOff);
									}
									vibrate(VibrateCount);
									avg.localdata.script.getStatus()
											.setName2(scriptNameSave);
									avg.localdata.script.getStatus()
											.setCounter(scriptCounterSave);
									avg.tSaveLoad.save(0);
									// "#fselect vis en label..." reads both masks from flags or
									// literals. The labels start at token 3, so bit 0 belongs to
									// the option labelled by token 3.
									if (setSelectMenu(
											scriptCommand.length - 3,
											getFlag(analysisFlag(scriptCommand[1])),
											getFlag(analysisFlag(scriptCommand[2])),
											3)) {
										avg.tSelect.makeSelect(select);
										avg.setPhase(TStatus.PSelectTick);
									}
								} else if ("setselect"
										.equals(scriptCommand[0])) {
									selectNo = TF.strToInt(scriptCommand[1]);
								} else if ("map".equals(scriptCommand[0])) {
									if ("clean".equals(scriptCommand[1])) {
										avg.setSkipFlag(false);
										avg.setAutoFlag(false);
										avg.tcanvas
												.setIconMode(TCanvas.ModeOff);
										avg.localdata.script.getStatus()
												.setName2(scriptNameSave);
										avg.localdata.script.getStatus()
												.setCounter(scriptCounterSave);
										avg.tSaveLoad.save(0);
										avg.tGeneralMap.initialize();
										System.gc();
									} else if ("bg"
											.equals(scriptCommand[1])) {
										avg.tGeneralMap
												.setBG(BGPath.concat(scriptCommand[2]).concat(BGExt));
									} else if ("set"
											.equals(scriptCommand[1])) {
										// "#map set id image x y cond [extra]": the item is added
										// only when the expression in token 6 is true, so flags
										// can hide map points.
										if (checkExpression(scriptCommand[6])) {
											avg.tGeneralMap.setItem(TF
													.strToInt(scriptCommand[2]),
													scriptCommand[3],
													TF.strToInt(scriptCommand[4]),
													TF.strToInt(scriptCommand[5]),
													(scriptCommand.length < 8) ? null
															: scriptCommand[7]);
										}
									} else if ("disabled"
											.equals(scriptCommand[1])) {
										avg.tGeneralMap
												.setDisabled(TF
														.strToInt(scriptCommand[2]));
									} else if ("enabled"
											.equals(scriptCommand[1])) {
										avg.tGeneralMap
												.setEnabled(TF
														.strToInt(scriptCommand[2]));
									} else if ("window"
											.equals(scriptCommand[1])) {
										avg.tGeneralMap
												.setWindow(
														TF
																.strToInt(scriptCommand[2]),
														TF
																.strToInt(scriptCommand[3]),
														TF
																.strToInt(scriptCommand[4]));
									} else if ("start"
											.equals(scriptCommand[1])) {
										vibrate(VibrateCount);
										avg.tMessage.meswin
												.setVisible(false);
										avg.tGeneralMap.start();
									}
								} else if ("map0".equals(scriptCommand[0])) {
									vibrate(VibrateCount);
									avg.tMessage.meswin.setVisible(false);
									avg.localdata.script.getStatus()
											.setName2(scriptNameSave);
									avg.localdata.script.getStatus()
											.setCounter(scriptCounterSave);
									avg.tSaveLoad.save(0);
									avg.tMap.start(0);
								} else if ("map1".equals(scriptCommand[0])) {
									vibrate(VibrateCount);
									avg.tMessage.meswin.setVisible(false);
									avg.localdata.script.getStatus()
											.setName2(scriptNameSave);
									avg.localdata.script.getStatus()
											.setCounter(scriptCounterSave);
									avg.tSaveLoad.save(0);
									avg.tMap.start(1);
								} else if ("set"
										.equals(scriptCommand[0])) {
									// The right side may be a literal or a flag. "#add f3 2" adds
									// 2 to local flag 3, and "#set f3 s5" copies global flag 5
									// into local flag 3. A zero right side makes #div throw
									// ArithmeticException.
									setFlag(
											analysisFlag(scriptCommand[1]),
											getFlag(analysisFlag(scriptCommand[2])));
								} else if ("add"
										.equals(scriptCommand[0])) {
									FlagParam left = analysisFlag(scriptCommand[1]);
									int right = getFlag(analysisFlag(scriptCommand[2]));
									setFlag(left,
											getFlag(left) + right);
								} else if ("sub"
										.equals(scriptCommand[0])) {
									FlagParam left = analysisFlag(scriptCommand[1]);
									int right = getFlag(analysisFlag(scriptCommand[2]));
									setFlag(left,
											getFlag(left) - right);
								} else if ("mul"
										.equals(scriptCommand[0])) {
									FlagParam left = analysisFlag(scriptCommand[1]);
									int right = getFlag(analysisFlag(scriptCommand[2]));
									setFlag(left,
											getFlag(left) * right);
								} else if ("div"
										.equals(scriptCommand[0])) {
									FlagParam left = analysisFlag(scriptCommand[1]);
									int right = getFlag(analysisFlag(scriptCommand[2]));
									setFlag(left,
											getFlag(left) / right);
								} else if ("and"
										.equals(scriptCommand[0])) {
									FlagParam left = analysisFlag(scriptCommand[1]);
									int right = getFlag(analysisFlag(scriptCommand[2]));
									setFlag(left,
											getFlag(left) & right);
								} else if ("or".equals(scriptCommand[0])) {
									FlagParam left = analysisFlag(scriptCommand[1]);
									int right = getFlag(analysisFlag(scriptCommand[2]));
									setFlag(left,
											getFlag(left) | right);
								} else if ("xor"
										.equals(scriptCommand[0])) {
									FlagParam left = analysisFlag(scriptCommand[1]);
									int right = getFlag(analysisFlag(scriptCommand[2]));
									setFlag(left,
											getFlag(left) ^ right);
								} else if ("rnd"
										.equals(scriptCommand[0])) {
									// "#rnd f1 6" stores 0 to 5. "#dmg" stores the right side plus
									// 0 to 99.
									FlagParam left = analysisFlag(scriptCommand[1]);
									int right = getFlag(analysisFlag(scriptCommand[2]));
									setFlag(left,
											(int) (Math.random() * right));
								} else if ("dmg"
										.equals(scriptCommand[0])) {
									FlagParam left = analysisFlag(scriptCommand[1]);
									int right = getFlag(analysisFlag(scriptCommand[2]));
									setFlag(left,
											(int) (100.0 * Math.random()) + right);
								} else if ("setmemory"
										.equals(scriptCommand[0])) {
									avg.globaldata.flags.setMemoryFlag(
											TF.strToInt(scriptCommand[1]), true);
								} else if ("endmemory"
										.equals(scriptCommand[0])) {
									if (avg.isMemorymodeFlag()) {
										avg.cleanScript();
										avg.setPhase(TStatus.PTitleMemoryModeReturn);
									}
								} else if ("wait"
										.equals(scriptCommand[0])) {
									// "#wait" adds a fixed 2000 ms to the given time, so "#wait
									// 500" ends 2500 ms from now. "#wait2" uses the time exactly.
									scriptWaitTimer = System.currentTimeMillis() + TF
											.strToInt(scriptCommand[1]) + 2000L;
									avg.setPhase(TStatus.PWaitTick);
								} else if ("wait2"
										.equals(scriptCommand[0])) {
									scriptWaitTimer = System.currentTimeMillis() + TF
											.strToInt(scriptCommand[1]);
									avg.setPhase(TStatus.PWait2Tick);
								} else if ("keywait"
										.equals(scriptCommand[0])) {
									avg.startKeyWait();
								} else if ("vibration"
										.equals(scriptCommand[0])) {
									if (avg.globaldata.environment
											.getVibrationMode()) {
										vibrate(TF
												.strToInt(scriptCommand[1]));
									}
								} else if ("staff"
										.equals(scriptCommand[0])) {
									avg.setSkipFlag(false);
									avg.setAutoFlag(false);
									avg.tcanvas
											.setIconMode(TCanvas.ModeOff);
									avg.tStaffRoll
											.start(2 <= scriptCommand.length ? TF.strToInt(scriptCommand[1])
													: avg.settings.staffRollColor);
								} else if ("movie"
										.equals(scriptCommand[0])) {
									avg.tmovie.play(scriptCommand[1]);
								} else if ("title"
										.equals(scriptCommand[0])) {
									avg.cleanScript();
									avg
											.setPhase(TStatus.PTitleStart);
								} else if ("menu"
										.equals(scriptCommand[0])) {
									if (("enabled".equals(scriptCommand[1]))
											|| ("on".equals(scriptCommand[1]))) {
										avg.setGameMenuEnabled(true);
									} else if (("disabled"
											.equals(scriptCommand[1]))
											|| ("off".equals(scriptCommand[1]))) {
										avg.setGameMenuEnabled(false);
									}
								} else if ("autosave"
										.equals(scriptCommand[0])) {
									if (("enabled".equals(scriptCommand[1]))
											|| ("on".equals(scriptCommand[1]))) {
										avg.localdata.script
												.setAutoSave(true);
									} else if (("disabled"
											.equals(scriptCommand[1]))
											|| ("off".equals(scriptCommand[1]))) {
										avg.localdata.script
												.setAutoSave(false);
									}
								} else if ("mes"
										.equals(scriptCommand[0])) {
									// Novel mode fades the window while window mode shows or hides
									// it at once. "cr" and "clear" also update the stored message
									// so a reload shows the same text.
									if ("on".equals(scriptCommand[1])) {
										if (avg.tMessage.meswin.getMode() == TMessage.Message.ModeNovel)
											avg.tMessage.meswin
													.fadeVisible(true);
										else
											avg.tMessage.meswin
													.setVisible(true);
									} else if ("off"
											.equals(scriptCommand[1])) {
										if (avg.tMessage.meswin.getMode() == TMessage.Message.ModeNovel)
											avg.tMessage.meswin
													.fadeVisible(false);
										else
											avg.tMessage.meswin
													.setVisible(false);
									} else if ("cr"
											.equals(scriptCommand[1])) {
										avg.tMessage.meswin.setCR();
										avg.localdata.script
												.setMessage(avg.localdata.script
														.getMessage()
														+ "\n" );
									} else if ("clear"
											.equals(scriptCommand[1])) {
										avg.tMessage.meswin
												.clearString();
										avg.localdata.script
												.setMessage("");
									}
								} else if ("mesmode"
										.equals(scriptCommand[0])) {
									// "#mesmode window n" uses frame image n, and a bare "window"
									// uses frame 0. Switching to novel empties the stored text
									// that novel pages build on.
									if ("window"
											.equals(scriptCommand[1])) {
										if (2 < scriptCommand.length) {// 画像メッセージウィンドウ
											avg.localdata.script
													.setFrameImage(TF
															.strToInt(scriptCommand[2]));
										} else {// テキストメッセージウィンドウ
											avg.localdata.script
													.setFrameImage(0);
										}
										avg.tMessage.meswin
												.setMode(TMessage.Message.ModeWindow);
									} else if ("novel"
											.equals(scriptCommand[1])) {
										avg.tMessage.meswin
												.setMode(TMessage.Message.ModeNovel);
										avg.localdata.script
												.setMessage("");
									}
								} else if ("fontsize"
										.equals(scriptCommand[0])) {
									if ("default"
											.equals(scriptCommand[1])) {
										avg.tMessage.meswin
												.setFontSize(0);
									} else {
										avg.tMessage.meswin
												.setFontSize(TF
														.strToInt(scriptCommand[1]));
									}
								} else if ("savetitle"
										.equals(scriptCommand[0])) {
									avg.localdata.script
											.setSaveTitle(scriptCommand[1]);
								} else if ("offskip"
										.equals(scriptCommand[0])) {
									avg.setSkipFlag(false);
									avg.setAutoFlag(false);
									avg.tcanvas
											.setIconMode(TCanvas.ModeOff);
								} else if ("savepoint"
										.equals(scriptCommand[0])) {
									avg.localdata.script.getStatus()
											.setName2(scriptNameSave);
									avg.localdata.script.getStatus()
											.setCounter(scriptCounterSave);
									avg.tSaveLoad.save(0);
								} else if ("clearboughtflag"
										.equals(scriptCommand[0])) {
									avg.authentication.bought = false;
									avg.authentication.save();
								} else if ("buycheck"
										.equals(scriptCommand[0])) {
									// The phase change happens only when token 2 is "android".
									// Token 1 is not read.
									if ("android".equals(scriptCommand[2])) {
										avg
												.setPhase(35);
									}
								} else if ("downloadfiles"
										.equals(scriptCommand[0])) {
								} else if ("storedialog"
										.equals(scriptCommand[0])) {
									avg.ttitlemenu.showGoodDialog();
								} else if ("cleartext"
										.equals(scriptCommand[0])) {
									avg.tcanvas.clearStringArray();
								} else if ("text"
										.equals(scriptCommand[0])) {
									avg.tcanvas
											.addStringArray(
													scriptCommand[1],
													TF
															.strToInt(scriptCommand[2]),
													TF
															.strToInt(scriptCommand[3]),
													TF
															.strToInt(scriptCommand[4]),
													TF
															.strToInt(scriptCommand[5]));
								} else if ("text1"
										.equals(scriptCommand[0])) {
									// "%6d" right-aligns the value to six characters: 42 becomes "
									// 42". The four numbers after it pass unchanged to the canvas.
									avg.tcanvas
											.addStringArray(
													String.format("%6d",
															getExpression(scriptCommand[1])),
													TF
															.strToInt(scriptCommand[2]),
													TF
															.strToInt(scriptCommand[3]),
													TF
															.strToInt(scriptCommand[4]),
													TF
															.strToInt(scriptCommand[5]));
								} else if ("textf1"
										.equals(scriptCommand[0])) {
									// The format string is a command token, so it is lowercase and
									// cannot contain spaces.
									avg.tcanvas
											.addStringArray(
													String.format(
															scriptCommand[1],
															getExpression(scriptCommand[2])),
													TF
															.strToInt(scriptCommand[3]),
													TF
															.strToInt(scriptCommand[4]),
													TF
															.strToInt(scriptCommand[5]),
													TF
															.strToInt(scriptCommand[6]));
								} else if ("textf2"
										.equals(scriptCommand[0])) {
									avg.tcanvas
											.addStringArray(
													String
															.format(
																	scriptCommand[1],
																	getExpression(scriptCommand[2]),
																	getExpression(scriptCommand[3])),
													TF
															.strToInt(scriptCommand[4]),
													TF
															.strToInt(scriptCommand[5]),
													TF
															.strToInt(scriptCommand[6]),
													TF
															.strToInt(scriptCommand[7]));
								} else if ("clearmtext"
										.equals(scriptCommand[0])) {
									avg.tcanvas.clearStringArrayMes();
								} else if ("mtext"
										.equals(scriptCommand[0])) {
									avg.tcanvas
											.addStringArrayMes(scriptCommand[1]);
								} else if ("mtextf1"
										.equals(scriptCommand[0])) {
									avg.tcanvas
											.addStringArrayMes(String
													.format(
															scriptCommand[1],
															getExpression(scriptCommand[2])));
								} else if ("mtextf2"
										.equals(scriptCommand[0])) {
									avg.tcanvas
											.addStringArrayMes(String
													.format(
															scriptCommand[1],
															getExpression(scriptCommand[2]),
															getExpression(scriptCommand[3])));
								}
							}
						}
					}
				}
			} else if ((ScMessage == lineType)
					|| (ScMessageNoWait == lineType)) {
				// Joins the gathered lines with newlines. The null check stops the join at the
				// first null entry.
				Log.v("显示Message:", scriptmessage.get(0));
				String header = scriptmessage.get(0);
				for (i = 1; i < scriptmessage.size(); i++) {
					if (null == scriptmessage.get(i))
						break;
					header = header + '\n' + scriptmessage.get(i);
				}
				// Novel mode keeps adding pages to the stored message, so the save position is
				// after the block and a reload does not repeat it. A Normal end adds a newline
				// between pages.
				if (avg.tMessage.meswin.getMode() == TMessage.Message.ModeNovel) {
					avg.localdata.script.getStatus().setName2(
							avg.localdata.script.getStatus().getName());
					avg.localdata.script.getStatus()
							.setCounter(scriptCounter);
					avg.tlog.add(header, avg.localdata.script.getVoice());
					if (MessageEndCodeNormal == messageEndCode) {
						header = header + "\n" ;
					}
					avg.localdata.script.setMessage(avg.localdata.script.getMessage() + header);
				} else {
					// In window mode the stored message is replaced. With scriptLoadType 0 the
					// save position is the block's first line, so a reload shows the text again.
					// Otherwise it is the line after the block.
					if (0 == avg.settings.scriptLoadType) {
						avg.localdata.script.getStatus()
								.setName2(scriptNameSave);
						avg.localdata.script.getStatus().setCounter(
								scriptCounterSave);
					} else {
						avg.localdata.script.getStatus().setName2(
								avg.localdata.script.getStatus().getName());
						avg.localdata.script.getStatus()
								.setCounter(scriptCounter);
					}
					avg.tlog.add(header, avg.localdata.script.getVoice());

					avg.localdata.script.setMessage(header);
				}
				avg.tMessage.meswin.setString(header);
				avg.tMessage.meswin.setKeyWait(true);
				// ScMessage starts a message that waits, and ScMessageNoWait starts one that does
				// not.
				avg.tMessage.startMessage(ScMessage == lineType);

				avg.tKey.clearKeyCode();
				// After a block ends at a '*' line, the counter equals that entry of
				// kidokuPointerList. Reaching an unread page while skipping, with the global
				// skip-mode setting off, stops skipping. The page is then marked read.
				if (kidokuOffset >= 0) {
					for (i = 0; i < kidokuPointerList.length; i++) {
						if (kidokuPointerList[i] != scriptCounter)
							continue;
						if (avg.getSkipFlag()
								&& !avg.globaldata.environment.getSkipMode()
								&& !avg.globaldata.flags.getKidokuFlag(kidokuOffset
										+ i)) {
							avg.setSkipFlag(false);
							avg.tcanvas
									.setIconMode(TCanvas.ModeOff);
						}
						avg.globaldata.flags
								.setKidokuFlag(kidokuOffset + i, true);
					}
				}
			}
		}
	}
}
