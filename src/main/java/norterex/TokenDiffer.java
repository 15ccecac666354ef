/*
 * Computes a token-level diff of two line lists and returns, for each line on each side, the
 * character ranges that changed, with each left range paired to its right counterpart. compare
 * drives a fixed pipeline: tokenize both sides under a shared token budget, diff the element
 * sequence, optionally refine block placement, add gap blocks around small identical stretches,
 * expand element blocks into token blocks, merge and group adjacent blocks, and classify each side
 * to reject results that are too heavily changed. The surviving blocks are optionally
 * whitespace-trimmed, remapped from token indices to character offsets, trimmed of identical ends,
 * and finally split into per-line entries. The same DiffBlock type carries element indices, then
 * token indices, then character offsets, depending on the pipeline stage, so each helper must be
 * given blocks in the index space it expects. A null result means the token budget ran out, the
 * diff was cancelled, or the classification rejected the alignment.
 */
package norterex;

import com.miratra.q.core.prop.IntOptionBuilder;
import com.miratra.q.core.prop.QPropDescI;
import com.miratra.q.core.prop.StepOptionBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TokenDiffer implements DiffComparator {
  private static final Logger log = LogFactory.getLogger("sc.filecompare");
  /**
   * Token budget shared by all lines of one side in tokenize; the tokenizer receives what is left
   * of it before each line.
   */
  private static final int maxInnerlineTokens = new @QPropDescI(
      key = "compare.innerlineMaxTokens",
      def = 1_000_000,
      desc = "The maximum number of tokens for which inner-changes will be calculated. For a huge number of tokens, the calculation may require significant memory."
  ) IntOptionBuilder() {}.build();
  /**
   * Per-comparison step limit declared with a primary and an alternate key, a default of 1,000,000
   * and an upper bound of 100,000,000.
   */
  static final int maxInnerlineComputationSteps = new @QPropDescI(
      key = "compare.innerlineMaxComputationSteps",
      alternates = "compare.innerLineMaxComputationSteps",
      def = 1_000_000,
      max = 100_000_000,
      desc = "Specifies the maximum number of computation steps for the token-based diff part (for a single left block vs. right block comparison). Increasing this value may result in a significantly slower UI."
  ) StepOptionBuilder() {}.build();
  private final Tokenizer tokenizer;
  /**
   * When set, compare runs the BlockRefiner pass that can move blocks before they are compacted.
   */
  private final boolean shift;
  /**
   * When set, blocks are shrunk by identical leading and trailing characters after they are
   * remapped to character offsets.
   */
  private final boolean trim;
  /**
   * Controls whether each emitted range records that it spans a line-ending character.
   */
  private final boolean eolsRelevant;
  /**
   * NONE skips trimBlocks; SMART trims edge whitespace only when the change starts or ends at a
   * line boundary; any other value trims it unconditionally.
   */
  private final WhitespaceIgnoreType whitespaceIgnoreType;
  /**
   * Ratio of changed to total non-whitespace tokens at or above which a side is no longer
   * classified good.
   */
  private final double thresholdChange;
  /**
   * A side with fewer line-ending tokens than this is classified depends_on_counterpart instead of
   * bad.
   */
  private final int thresholdMinLines;
  private final int thresholdSmallIdenticalEqual;
  private final int thresholdSmallIdenticalDifferent;
  /**
   * Radius, in elements, of the window examined around each gap in insertGapBlocks; zero turns gap
   * insertion off.
   */
  private final int smallIdenticalNeighbourhoodSize;

  /**
   * Whether the line endings are compatible: never when either side is MIXED, otherwise unless
   * both sides have an ending and those endings differ.
   */
  public static boolean haveCompatibleLineEndings(String[] leftLines, String[] rightLines) {
    LineEndingType leftType = detectLineEndingStyle(leftLines);
    LineEndingType rightType = detectLineEndingStyle(rightLines);
    if (leftType != LineEndingType.MIXED && rightType != LineEndingType.MIXED) {
      return leftType == LineEndingType.NONE || rightType == LineEndingType.NONE || leftType == rightType;
    } else {
      return false;
    }
  }

  /**
   * Stores the configuration as given; none of the values is validated here.
   */
  public TokenDiffer(Tokenizer tokenizer, WhitespaceIgnoreType whitespaceIgnoreType, boolean shift, boolean trim, boolean eolsRelevant, double thresholdChange, int thresholdMinLines, int thresholdSmallIdenticalEqual, int thresholdSmallIdenticalDifferent, int smallIdenticalNeighbourhoodSize) {
    this.whitespaceIgnoreType = whitespaceIgnoreType;
    this.tokenizer = tokenizer;
    this.shift = shift;
    this.trim = trim;
    this.eolsRelevant = eolsRelevant;
    this.thresholdChange = thresholdChange;
    this.thresholdMinLines = thresholdMinLines;
    this.thresholdSmallIdenticalEqual = thresholdSmallIdenticalEqual;
    this.thresholdSmallIdenticalDifferent = thresholdSmallIdenticalDifferent;
    this.smallIdenticalNeighbourhoodSize = smallIdenticalNeighbourhoodSize;
  }

  @Override
  @Nullable
  public DiffResult compare(List leftLines, List rightLines, boolean whitespaceHandling, ProgressMonitor progress) throws DiffCancelledException {
    // Each list holds one TokenizeResult per line; null signals that the tokenizer gave up,
    // typically once the shared budget is used up.
    List leftTokenized = tokenize(tokenizer, leftLines);
    List rightTokenized = tokenize(tokenizer, rightLines);
    if (leftTokenized != null && rightTokenized != null) {
      // From here on the blocks returned by the diff use the sequence's element indices, not token
      // indices.
      DiffSequence seq = new DiffSequence(leftTokenized, rightTokenized, whitespaceHandling);
      DiffGraph graph = seq.graph();

      List elements;
      try {
        elements = DiffAlgorithm.diff(graph, new DiffGraphWalker(graph), new DiffSettings(true), new DiffProgressListener(this, progress));
      } catch (DiffCancelledException cancelled) {
        progress.checkCancelled();
        return null;
      }

      if (shift) {
        // The filter chain is the base filter, then a block filter bound to this sequence, then
        // the extra filter, and it decides which shifts the refiner may make.
        FilterChain filter = FilterChain.combine(FilterChain.combine(FilterChain.BASE, new BlockFilter(seq)), FilterChain.EXTRA);
        elements = (new BlockRefiner(seq.rightElements(), filter, progress)).refine(elements);
      }

      // Compaction runs before and after gap insertion, because inserted gap blocks sit directly
      // next to existing blocks.
      List blocks = BlockRefiner.compact(elements);
      blocks = insertGapBlocks(blocks, seq.leftElementCount(), seq.rightElementCount());
      blocks = BlockRefiner.compact(blocks);
      // Converts element-index blocks into token-index blocks, adding whitespace and canonical
      // blocks for the stretches between them.
      List expanded = expandBlocks(blocks, seq, whitespaceHandling);
      List merged = mergeAdjacentBlocks(expanded, seq);
      List grouped = groupAdjacentBlocks(merged, seq);
      // Each side is classified on its own; the result is kept only if one side is good or both
      // depend on the counterpart.
      ClassifiedStatus leftStatus = classifyBlock(grouped, seq.leftTokens(), true, thresholdChange, thresholdMinLines);
      ClassifiedStatus rightStatus = classifyBlock(grouped, seq.rightTokens(), false, thresholdChange, thresholdMinLines);
      if (!isCompatibleWithCounterpart(leftStatus, rightStatus)) {
        return null;
      } else {
        if (whitespaceIgnoreType != WhitespaceIgnoreType.NONE) {
          grouped = trimBlocks(grouped, seq, whitespaceIgnoreType == WhitespaceIgnoreType.SMART);
        }

        // After this call the block bounds are inclusive character offsets into each side's text.
        List remapped = remapBlocks(grouped, seq.leftTokens(), seq.rightTokens());
        if (trim) {
          remapped = trimIdenticalEnds(remapped, seq.leftTokens(), seq.rightTokens());
        }

        // Trimming runs again after compaction so that blocks joined by it are trimmed as a whole.
        remapped = BlockRefiner.compact(remapped);
        if (trim) {
          remapped = trimIdenticalEnds(remapped, seq.leftTokens(), seq.rightTokens());
        }

        TokenSide leftSide = seq.leftTokens();
        TokenSide rightSide = seq.rightTokens();
        List leftRanges = new ArrayList();
        List rightRanges = new ArrayList();
        // One list per input line; buildChangeRange appends each range piece to the list of the
        // line it falls on.
        List[] leftLineRanges = newListArray(leftLines.size());
        List[] rightLineRanges = newListArray(rightLines.size());
        DiffBlock previousBlock = null;
        LineLocator leftLocator = new LineLocator(leftSide.text());
        LineLocator rightLocator = new LineLocator(rightSide.text());

        for (DiffBlock diffBlock : (List<DiffBlock>) remapped) {
          // Blocks must advance on the left. A repeated left start is tolerated only when the
          // previous block had no left normal tokens and at least one of the two blocks has right
          // normal tokens; any other non-increasing start aborts with the full settings and input
          // attached.
          if (previousBlock != null && diffBlock.leftStart() <= previousBlock.leftStart()) {
            if (diffBlock.leftStart() != previousBlock.leftStart() || previousBlock.leftNormalCount() != 0 || diffBlock.rightNormalCount() <= 0 && previousBlock.rightNormalCount() <= 0) {
              String settings = "whitespaceHandling=" + whitespaceHandling + ";whitespaceIgnoreType=" + whitespaceIgnoreType + ";tokenizer=" + tokenizer + ";shift=" + shift + ";trim=" + trim + ";eolsRelevant=" + eolsRelevant + ";thresholdChange=" + thresholdChange + ";thresholdMinLines=" + thresholdMinLines + ";thresholdSmallIdenticalEqual=" + thresholdSmallIdenticalEqual + ";thresholdSmallIdenticalDifferent=" + thresholdSmallIdenticalDifferent + ";smallIdenticalNeighbourhoodSize=" + smallIdenticalNeighbourhoodSize + ";";
              throw new LayoutException("lastBlock3;" + settings, "LEFT\n" + leftLines + "\n" + "RIGHT\n" + rightLines + "\n" + settings);
            }
          }

          previousBlock = diffBlock;
          int leftStart = diffBlock.leftStart();
          // Inclusive ends are turned into exclusive ends, so an empty side gives start == end.
          int leftEnd = diffBlock.leftEnd() + 1;
          int rightStart = diffBlock.rightStart();
          int rightEnd = diffBlock.rightEnd() + 1;
          boolean leftHasEol = containsEolIfEnabled(leftStart, leftEnd, eolsRelevant, leftSide);
          boolean rightHasEol = containsEolIfEnabled(rightStart, rightEnd, eolsRelevant, rightSide);
          RangeLink leftRange = buildChangeRange(leftLineRanges, leftStart, leftEnd, leftHasEol, leftLocator);
          RangeLink rightRange = buildChangeRange(rightLineRanges, rightStart, rightEnd, rightHasEol, rightLocator);
          leftRanges.add(leftRange);
          rightRanges.add(rightRange);
          // Links the two sides' ranges so that each change knows its counterpart.
          leftRange.pairWith(rightRange);
        }

        // Confirms that every entry was filed in the list of the line it reports.
        verifyListIndices(leftLineRanges);
        verifyListIndices(rightLineRanges);
        return new DiffResult(leftLineRanges, rightLineRanges);
      }
    } else {
      return null;
    }
  }


  /**
   * Before each block, and after the last one, checks the neighbourhood around the preceding gap
   * and, if the identical stretch there is small compared with the nearby changes, inserts a
   * "different" block that covers the gap. preceding holds everything already emitted, including
   * inserted gaps, and following starts at the current block, so each check sees the gap between
   * the last emitted block and the current one.
   */
  private List insertGapBlocks(List blocks, int leftCount, int rightCount) {
    if (smallIdenticalNeighbourhoodSize == 0) {
      return blocks;
    } else {
      List result = new ArrayList();
      List preceding = new ArrayList();
      List following = new ArrayList(blocks);
      int size = blocks.size();

      for (int index = 0; index < size; ++index) {
        DiffBlock block = (DiffBlock) blocks.get(index);
        if (isSmallIdenticalNeighbourhood(preceding, following, leftCount, rightCount, thresholdSmallIdenticalEqual, thresholdSmallIdenticalDifferent, smallIdenticalNeighbourhoodSize)) {
          DiffBlock gapBlock;
          if (index == 0) {
            // For the first block the gap runs from element 0 on both sides; for example, a block
            // starting at left 0 and right 3 gives a gap of left 0..-1 and right 0..2, which is
            // kept because the right side is non-empty.
            gapBlock = createDifferentBlock(0, block.leftStart() - 1, 0, block.rightStart() - 1, leftCount, rightCount);
          } else {
            gapBlock = createDifferentBlock(((DiffBlock) blocks.get(index - 1)).leftEnd() + 1, block.leftStart() - 1, ((DiffBlock) blocks.get(index - 1)).rightEnd() + 1, block.rightStart() - 1, leftCount, rightCount);
          }

          if (gapBlock != null) {
            result.add(gapBlock);
            preceding.add(gapBlock);
          }
        }

        result.add(block);
        preceding.add(block);
        // Removed after the check so that, during it, following still begins with the current
        // block.
        following.remove(0);
        // With an empty following list the neighbourhood check measures the tail after the last
        // block, up to the element counts.
        if (index == size - 1 && isSmallIdenticalNeighbourhood(preceding, Collections.emptyList(), leftCount, rightCount, thresholdSmallIdenticalEqual, thresholdSmallIdenticalDifferent, smallIdenticalNeighbourhoodSize)) {
          DiffBlock trailingGap = createDifferentBlock(block.leftEnd() + 1, leftCount - 1, block.rightEnd() + 1, rightCount - 1, leftCount, rightCount);
          if (trailingGap != null) {
            result.add(trailingGap);
          }
        }
      }

      return result;
    }
  }

  @Nullable
  private static List tokenize(Tokenizer tokenizer, List lines) {
    List result = new ArrayList();
    int remaining = maxInnerlineTokens;

    for (String s : (List<String>) lines) {
      TokenizeResult tokens = tokenizer.tokenize(s, remaining);
      if (tokens == null) {
        return null;
      }

      result.add(tokens);
      remaining -= tokens.length();
    }

    return result;
  }

  @Nullable
  private static DiffBlock createDifferentBlock(int leftStart, int leftEnd, int rightStart, int rightEnd, int leftCount, int rightCount) {
    if (leftStart >= 0 && rightStart >= 0) {
      if (leftEnd < leftStart && rightEnd < rightStart) {
        return null;
      } else {
        return leftEnd >= leftCount || rightEnd >= rightCount ? null : new DiffBlock("different", leftStart, leftEnd, rightStart, rightEnd);
      }
    } else {
      return null;
    }
  }

  /**
   * Counts, for each line, the non-whitespace non-EOL tokens and how many of them lie inside a
   * block on this side. Leading and trailing lines that are entirely changed are skipped, and the
   * changed ratio is taken over the lines in between. Below the threshold the side is good;
   * otherwise it depends on the counterpart when it has fewer than minLines line-ending tokens,
   * and is bad when it has more.
   */
  private static ClassifiedStatus classifyBlock(List blocks, TokenSide side, boolean left, double threshold, int minLines) {
    Set changedTokens = new HashSet();
    for (DiffBlock diffBlock : (List<DiffBlock>) blocks) {
      int start = left ? diffBlock.leftStart() : diffBlock.rightStart();
      int end = left ? diffBlock.leftEnd() : diffBlock.rightEnd();
      if (end >= start) {
        for (int token = start; token <= end; ++token) {
          changedTokens.add(token);
        }
      }
    }

    TokenizeResult tokens = side.tokens();
    LineLocator locator = new LineLocator(side.text());
    // Indexed by line number; a side cannot have more lines than tokens plus one.
    int[] changedPerLine = new int[side.tokenCount() + 1];
    final int[] totalPerLine = new int[side.tokenCount() + 1];
    MatchTracker lineCounter = new MatchTracker(0);
    tokens.forEachToken((text, tokenIndex, start, end) -> {
      locator.locate(side.startOf(tokenIndex));
      int line = locator.line;
      if (DiffSequence.isEolToken(text, start, end)) {
        // Line-ending tokens only count lines; they never enter the per-line totals.
        lineCounter.increment();
      } else if (!Whitespace.isWhitespace(text, start, end)) {
        ++totalPerLine[line];
        if (changedTokens.contains(tokenIndex)) {
          ++changedPerLine[line];
        }
      }

      return true;
    });

    int first;
    for (first = 0; first < totalPerLine.length; ++first) {
      int changed = changedPerLine[first];
      int total = totalPerLine[first];
      // A line stops the skip once it has unchanged tokens. The last array slot is also skipped
      // when it has exactly one unchanged token.
      if (changed != total && (first != totalPerLine.length - 1 || changed != total - 1)) {
        break;
      }
    }

    int last;
    for (last = totalPerLine.length - 1; last >= 0; --last) {
      int changed = changedPerLine[last];
      int total = totalPerLine[last];
      if (changed != total && (last != totalPerLine.length - 1 || changed != total - 1)) {
        break;
      }
    }

    int changedSum = 0;
    int totalSum = 0;

    for (int line = first; line <= last; ++line) {
      changedSum += changedPerLine[line];
      totalSum += totalPerLine[line];
    }

    // If no tokens remain between first and last, the ratio is 0/0, which is NaN, so the
    // comparison fails and the line-count test decides.
    return (double) changedSum / (double) totalSum < threshold ? ClassifiedStatus.good : (lineCounter.last() < minLines ? ClassifiedStatus.depends_on_counterpart : ClassifiedStatus.bad);
  }

  private static boolean isCompatibleWithCounterpart(ClassifiedStatus leftStatus, ClassifiedStatus rightStatus) {
    // Good on either side is enough; otherwise both sides must depend on the counterpart.
    return leftStatus == ClassifiedStatus.good || rightStatus == ClassifiedStatus.good || leftStatus == ClassifiedStatus.depends_on_counterpart && rightStatus == ClassifiedStatus.depends_on_counterpart;
  }

  /**
   * Turns token-index blocks into inclusive character-offset blocks. An empty side is kept empty
   * as from..from-1 at its start offset; for example, tokens 3..5 with token 3 starting at 10 and
   * token 5 ending at 18 become 10..17.
   */
  private static List remapBlocks(List blocks, TokenSide leftSide, TokenSide rightSide) {
    List result = new ArrayList();

    for (DiffBlock diffBlock : (List<DiffBlock>) blocks) {
      int leftStart = diffBlock.leftStart();
      int leftEnd = diffBlock.leftEnd();
      int rightStart = diffBlock.rightStart();
      int rightEnd = diffBlock.rightEnd();
      int leftFrom = leftSide.startOf(leftStart);
      int leftTo = leftEnd >= leftStart ? leftSide.endOf(leftEnd) - 1 : leftFrom - 1;
      int rightFrom = rightSide.startOf(rightStart);
      int rightTo = rightEnd >= rightStart ? rightSide.endOf(rightEnd) - 1 : rightFrom - 1;
      result.add(new DiffBlock(diffBlock.type(), leftFrom, leftTo, rightFrom, rightTo));
    }

    return result;
  }

  /**
   * Shrinks each block from the end, then from the start, while both sides hold the same
   * character, never consuming a line-ending character. Surrogate pairs are compared and removed
   * as a single code point. A block whose trimming empties both sides is dropped. A block with one
   * side already empty is left as it is, because both loops require both sides to be non-empty.
   */
  private static List trimIdenticalEnds(List blocks, TokenSide leftSide, TokenSide rightSide) {
    List result = new ArrayList();

    for (DiffBlock diffBlock : (List<DiffBlock>) blocks) {
      int leftStart = diffBlock.leftStart();
      int leftEnd = diffBlock.leftEnd();
      int rightStart = diffBlock.rightStart();
      int rightEnd = diffBlock.rightEnd();
      String leftText = leftSide.text();
      String rightText = rightSide.text();

      while (leftStart <= leftEnd && rightStart <= rightEnd) {
        // A surrogate pair ending at leftEnd is consumed only when the right side ends with the
        // same code point; in every other case the loop stops.
        if (leftEnd >= leftStart + 1 && StringUtils.isSurrogatePairAt(leftText, leftEnd - 1)) {
          if (rightEnd >= rightStart + 1 && StringUtils.isSurrogatePairAt(rightText, rightEnd - 1) && leftText.codePointAt(leftEnd - 1) == rightText.codePointAt(rightEnd - 1)) {
            leftEnd -= 2;
            rightEnd -= 2;
            continue;
          }
        } else {
          char ch = leftText.charAt(leftEnd);
          if (ch == rightText.charAt(rightEnd) && !DiffSequence.isEolChar(ch)) {
            --leftEnd;
            --rightEnd;
            continue;
          }
        }
        break;
      }

      while (leftStart <= leftEnd && rightStart <= rightEnd) {
        if (leftStart <= leftEnd - 1 && StringUtils.isSurrogatePairAt(leftText, leftStart)) {
          if (rightStart <= rightEnd - 1 && StringUtils.isSurrogatePairAt(rightText, rightStart) && leftText.codePointAt(leftStart) == rightText.codePointAt(rightStart)) {
            leftStart += 2;
            rightStart += 2;
            continue;
          }
        } else {
          char ch = leftText.charAt(leftStart);
          if (ch == rightText.charAt(rightStart) && !DiffSequence.isEolChar(ch)) {
            ++leftStart;
            ++rightStart;
            continue;
          }
        }
        break;
      }

      // Only changed blocks are rebuilt, so untouched blocks keep their instance.
      if (leftStart != diffBlock.leftStart() || leftEnd != diffBlock.leftEnd() || rightStart != diffBlock.rightStart() || rightEnd != diffBlock.rightEnd()) {
        if (leftEnd < leftStart && rightEnd < rightStart) {
          continue;
        }

        diffBlock = new DiffBlock(diffBlock.type(), leftStart, leftEnd, rightStart, rightEnd);
      }

      result.add(diffBlock);
    }

    return result;
  }

  /**
   * Walks the element-index blocks in order. For each one it first emits canonical and whitespace
   * blocks for the matched stretch since the previous block, then converts the block itself to
   * token indices and splits it. A final call covers the stretch after the last block up to the
   * element counts.
   */
  private static List expandBlocks(List blocks, DiffSequence seq, boolean whitespaceHandling) {
    List result = new ArrayList();
    int leftToken = 0;
    int rightToken = 0;
    int leftElement = 0;
    int rightElement = 0;

    for (DiffBlock diffBlock : (List<DiffBlock>) blocks) {
      int leftStart = diffBlock.leftStart();
      int rightStart = diffBlock.rightStart();
      int leftTokenStart = seq.leftTokenOf(leftStart);
      int rightTokenStart = seq.rightTokenOf(rightStart);
      addCanonicalBlocks(leftToken, leftElement, leftStart, rightToken, rightElement, rightStart, seq, result);
      int leftEnd = diffBlock.leftEnd();
      int rightEnd = diffBlock.rightEnd();
      // An empty element range becomes an empty token range anchored just before the token of its
      // start element.
      int leftTokenEnd = leftStart <= leftEnd ? seq.leftTokenOf(leftEnd) : leftTokenStart - 1;
      int rightTokenEnd = rightStart <= rightEnd ? seq.rightTokenOf(rightEnd) : rightTokenStart - 1;
      DiffBlock tokenBlock = new DiffBlock(diffBlock.type(), leftTokenStart, leftTokenEnd, rightTokenStart, rightTokenEnd);
      result.addAll(splitBlock(tokenBlock, seq, whitespaceHandling));
      leftToken = leftTokenEnd + 1;
      rightToken = rightTokenEnd + 1;
      leftElement = leftEnd + 1;
      rightElement = rightEnd + 1;
    }

    addCanonicalBlocks(leftToken, leftElement, seq.leftElementCount(), rightToken, rightElement, seq.rightElementCount(), seq, result);
    return result;
  }

  /**
   * Splits one token block into consecutive runs of whitespace, line-ending or normal tokens,
   * advancing both sides together. Whitespace runs go through addWhitespaceBlock, which can drop
   * them when they are equal; other runs become "different" parts. If the number of parts holding
   * normal tokens differs between the sides, the split is abandoned and the original block is
   * returned whole.
   */
  private static List splitBlock(DiffBlock diffBlock, DiffSequence seq, boolean whitespaceHandling) {
    int leftStart = diffBlock.leftStart();
    int leftEnd = diffBlock.leftEnd();
    int rightStart = diffBlock.rightStart();
    int rightEnd = diffBlock.rightEnd();
    TokenSide leftSide = seq.leftTokens();
    TokenSide rightSide = seq.rightTokens();
    List parts = new ArrayList();
    int rightPos = rightStart;
    int leftNormalParts = 0;
    int rightNormalParts = 0;


    for (int leftPos = leftStart; leftPos <= leftEnd || rightPos <= rightEnd; ) {
      // When one side is exhausted, it takes the other side's kind so the loop keeps consuming the
      // remaining side.
      TokenKind leftKind = leftPos <= leftEnd ? classifyToken(leftSide, leftPos) : classifyToken(rightSide, rightPos);
      TokenKind rightKind = rightPos <= rightEnd ? classifyToken(rightSide, rightPos) : classifyToken(leftSide, leftPos);
      // A normal left token defers to the right kind, so whitespace or line endings on either side
      // form their own run first.
      TokenKind kind = leftKind == TokenKind.normal ? rightKind : leftKind;
      int leftLast = findLastIndexOfType(leftPos, leftEnd, leftSide, kind);
      int rightLast = findLastIndexOfType(rightPos, rightEnd, rightSide, kind);
      // At least one side must advance, or the loop would not terminate.
      Check.check(leftLast >= leftPos || rightLast >= rightPos);
      if (kind == TokenKind.whitespace) {
        addWhitespaceBlock(leftPos, leftLast, rightPos, rightLast, seq, parts);
      } else {
        DiffBlock part = new DiffBlock("different", leftPos, leftLast, rightPos, rightLast);
        parts.add(part);
        if (kind == TokenKind.normal) {
          leftNormalParts += part.leftNormalCount() >= 1 ? 1 : 0;
          rightNormalParts += part.rightNormalCount() >= 1 ? 1 : 0;
        }
      }

      // Clamped so that a side whose run was empty does not move past its end.
      leftPos = Math.min(leftLast + 1, leftEnd + 1);
      rightPos = Math.min(rightLast + 1, rightEnd + 1);
    }

    Check.check(parts.size() >= 1);
    DiffBlock firstPart = (DiffBlock) parts.get(0);
    DiffBlock lastPart = (DiffBlock) parts.get(parts.size() - 1);
    if (whitespaceHandling) {
      Check.check(firstPart.leftStart() == leftStart && firstPart.rightStart() == rightStart);
      Check.check(lastPart.leftEnd() == leftEnd && lastPart.rightEnd() == rightEnd);
    }

    Check.check(lastPart.leftEnd() >= lastPart.leftStart() - 1 && lastPart.rightEnd() >= lastPart.rightStart() - 1);
    return leftNormalParts != rightNormalParts ? Collections.singletonList(diffBlock) : parts;
  }

  /**
   * Returns the index of the last token, from start onward, in the leading run of the given kind;
   * start-1 means the first token is already of another kind. The callback returns false at the
   * first mismatch.
   */
  private static int findLastIndexOfType(int start, int end, TokenSide side, final TokenKind kind) {
    final MatchTracker tracker = new MatchTracker(start - 1);
    side.tokens().forEachTokenIn(start, end + 1, (s, tokenIndex, from, to) -> {
      if (classifyRange(s, from, to) == kind) {
        tracker.setLast(tokenIndex);
        return true;
      } else {
        return false;
      }
    });
    return tracker.last();
  }

  private static TokenKind classifyToken(TokenSide side, int token) {
    return classifyRange(side.text(), side.startOf(token), side.endOf(token));
  }

  /**
   * Whitespace is tested before line endings, so a range that passes both tests counts as
   * whitespace.
   */
  private static TokenKind classifyRange(String text, int start, int end) {
    if (Whitespace.isWhitespace(text, start, end)) {
      return TokenKind.whitespace;
    } else {
      return DiffSequence.isEolToken(text, start, end) ? TokenKind.eol : TokenKind.normal;
    }
  }

  /**
   * Walks the matched elements from leftElement up to leftElementEnd, which must be equal in
   * number on both sides. For each element it emits a whitespace block for the tokens between the
   * previous element and this one, and a canonical block when the paired elements differ. The
   * extra final iteration only covers the tokens before the end element, which is where the next
   * block begins.
   */
  private static void addCanonicalBlocks(int leftToken, int leftElement, int leftElementEnd, int rightToken, int rightElement, int rightElementEnd, DiffSequence seq, List result) {
    int count = leftElementEnd - leftElement;
    Check.check(count == rightElementEnd - rightElement);

    for (int index = 0; index <= count; ++index) {
      int leftElementToken = seq.leftTokenOf(leftElement);
      int rightElementToken = seq.rightTokenOf(rightElement);
      addWhitespaceBlock(leftToken, leftElementToken - 1, rightToken, rightElementToken - 1, seq, result);
      if (index < count) {
        addCanonicalIfDifferent(leftElementToken, rightElementToken, seq, result);
      }

      leftToken = leftElementToken + 1;
      rightToken = rightElementToken + 1;
      ++leftElement;
      ++rightElement;
    }
  }

  /**
   * Emits a one-token block on each side for matched elements whose values compare unequal.
   */
  private static void addCanonicalIfDifferent(int leftToken, int rightToken, DiffSequence seq, List result) {
    if (seq.leftElement(leftToken) != seq.rightElement(rightToken)) {
      result.add(new DiffBlock("canonical", leftToken, leftToken, rightToken, rightToken));
    }

  }

  /**
   * Removes equal elements from both ends of the token ranges and emits a "whitespace" block only
   * if something is left on either side.
   */
  private static void addWhitespaceBlock(int leftStart, int leftEnd, int rightStart, int rightEnd, DiffSequence seq, List result) {
    while (leftStart <= leftEnd && rightStart <= rightEnd && seq.leftElement(leftStart) == seq.rightElement(rightStart)) {
      ++leftStart;
      ++rightStart;
    }

    while (leftStart <= leftEnd && rightStart <= rightEnd && seq.leftElement(leftEnd) == seq.rightElement(rightEnd)) {
      --leftEnd;
      --rightEnd;
    }

    if (leftStart <= leftEnd || rightStart <= rightEnd) {
      result.add(new DiffBlock("whitespace", leftStart, leftEnd, rightStart, rightEnd));
    }
  }

  /**
   * A block made only of whitespace tokens on both sides is folded into the preceding result block
   * when it directly follows it on both sides, and the merged block keeps the preceding block's
   * type. Blocks with empty ranges count as all whitespace.
   */
  private static List mergeAdjacentBlocks(List blocks, DiffSequence seq) {
    List result = new ArrayList();

    for (DiffBlock diffBlock : (List<DiffBlock>) blocks) {
      int leftStart = diffBlock.leftStart();
      int rightStart = diffBlock.rightStart();
      if (result.size() <= 0 || !isAllWhitespace(diffBlock, seq)) {
        result.add(diffBlock);
        continue;
      }

      DiffBlock previous = (DiffBlock) result.get(result.size() - 1);
      if (previous.leftEnd() + 1 != leftStart || previous.rightEnd() + 1 != rightStart) {
        result.add(diffBlock);
        continue;
      }

      result.remove(result.size() - 1);
      result.add(new DiffBlock(previous.type(), previous.leftStart(), diffBlock.leftEnd(), previous.rightStart(), diffBlock.rightEnd()));
    }

    return result;
  }

  private static boolean isAllWhitespace(DiffBlock diffBlock, DiffSequence seq) {
    TokenSide side = seq.leftTokens();

    for (int token = diffBlock.leftStart(); token <= diffBlock.leftEnd(); ++token) {
      if (!isWhitespaceToken(side, token)) {
        return false;
      }
    }

    side = seq.rightTokens();

    for (int token = diffBlock.rightStart(); token <= diffBlock.rightEnd(); ++token) {
      if (!isWhitespaceToken(side, token)) {
        return false;
      }
    }

    return true;
  }

  private static boolean isWhitespaceToken(TokenSide side, int token) {
    return Whitespace.isWhitespace(side.text(), side.startOf(token), side.endOf(token));
  }

  /**
   * Collects runs of blocks that are contiguous on both sides into one combined block, whose type
   * comes from the first block of the run. flushGroup then emits either the combined block, slid
   * to line starts, or the original members when sliding fails.
   */
  private static List groupAdjacentBlocks(List blocks, DiffSequence seq) {
    ArrayList result = new ArrayList();
    List group = new ArrayList();
    DiffBlock combined = null;

    for (DiffBlock diffBlock : (List<DiffBlock>) blocks) {
      // group and combined are empty together; combined is null only before the first block.
      Check.check(group.isEmpty() == (combined == null));
      int leftStart = diffBlock.leftStart();
      int rightStart = diffBlock.rightStart();
      if (combined == null) {
        group.add(diffBlock);
        combined = diffBlock;
      } else if (combined.leftEnd() + 1 == leftStart && combined.rightEnd() + 1 == rightStart) {
        group.add(diffBlock);
        combined = new DiffBlock(combined.type(), combined.leftStart(), diffBlock.leftEnd(), combined.rightStart(), diffBlock.rightEnd());
      } else {
        flushGroup(combined, group, result, seq);
        combined = diffBlock;
        group.clear();
        group.add(diffBlock);
      }
    }

    flushGroup(combined, group, result, seq);
    return result;
  }

  /**
   * The block most recently added to result serves as the left boundary, so sliding cannot overlap
   * it.
   */
  private static void flushGroup(@Nullable DiffBlock combined, List group, List result, DiffSequence seq) {
    if (combined == null) {
      result.addAll(group);
    } else {
      DiffBlock extended = extendWithCounterpart(combined, result.size() > 0 ? (DiffBlock) result.get(result.size() - 1) : null, seq);
      if (extended != null) {
        result.add(extended);
      } else {
        result.addAll(group);
      }
    }
  }

  @Nullable
  private static DiffBlock extendWithCounterpart(DiffBlock diffBlock, @Nullable DiffBlock previous, DiffSequence seq) {
    ChangeOracle oracle = seq.oracle();
    TokenSide leftSide = seq.leftTokens();
    TokenSide rightSide = seq.rightTokens();
    // -2 keeps the previous+1 bound below every valid index when there is no previous block.
    int previousLeftEnd = previous != null ? previous.leftEnd() : -2;
    int previousRightEnd = previous != null ? previous.rightEnd() : -2;
    int leftStart = diffBlock.leftStart();
    int rightStart = diffBlock.rightStart();
    int leftEnd = diffBlock.leftEnd();
    int rightEnd = diffBlock.rightEnd();

    int leftColumn;
    while ((leftColumn = columnOfLineStart(leftStart, leftSide)) != 0 && leftStart > previousLeftEnd + 1 && (leftStart > leftEnd || oracle.canExtendLeft(leftStart - 1, leftEnd))) {
      --leftStart;
      --leftEnd;
    }

    int rightColumn;
    while ((rightColumn = columnOfLineStart(rightStart, rightSide)) != 0 && rightStart > previousRightEnd + 1 && (rightStart > rightEnd || oracle.canExtendRight(rightStart - 1, rightEnd))) {
      --rightStart;
      --rightEnd;
    }

    // The columns hold the values from the last loop test, so zero means that side stopped at a
    // line start.
    if (leftColumn <= 0 && rightColumn <= 0) {
      return new DiffBlock(diffBlock.type(), leftStart, leftEnd, rightStart, rightEnd);
    } else {
      return null;
    }
  }

  /**
   * Counts the characters between a token's start and the preceding '\r' or '\n', or the text
   * start; for example, in "ab\ncd" a token at offset 4 is at column 1.
   */
  private static int columnOfLineStart(int token, TokenSide side) {
    String text = side.text();
    int offset = side.startOf(token);
    int column;
    for (column = 0; offset > 0; ++column) {
      char ch = text.charAt(offset - 1);
      if (ch == '\r' || ch == '\n') {
        break;
      }
      --offset;
    }

    return column;
  }

  /**
   * Trims every block and drops those that trimming empties.
   */
  private static List trimBlocks(List blocks, DiffSequence seq, boolean smart) {
    List result = new ArrayList();

    for (DiffBlock diffBlock : (List<DiffBlock>) blocks) {
      DiffBlock trimmed = trimBlock(diffBlock, seq, smart);
      if (trimmed != null) {
        result.add(trimmed);
      }
    }

    return result;
  }

  @Nullable
  private static DiffBlock trimBlock(DiffBlock diffBlock, DiffSequence seq, boolean smart) {
    int leftStart = diffBlock.leftStart();
    int leftEnd = diffBlock.leftEnd();
    TokenSide leftSide = seq.leftTokens();
    boolean trimStart = isPrecededByWhitespace(diffBlock.leftStart(), leftSide) && isPrecededByWhitespace(diffBlock.rightStart(), seq.rightTokens());
    boolean trimEnd = containsEolAfter(diffBlock.leftStart(), diffBlock.leftEnd(), leftSide) && containsEolAfter(diffBlock.rightStart(), diffBlock.rightEnd(), seq.rightTokens());
    if (!smart || trimStart) {
      while (leftStart <= leftEnd && isWhitespaceToken(leftSide, leftStart)) {
        ++leftStart;
      }
    }

    if (!smart || trimEnd) {
      while (leftEnd >= leftStart && isWhitespaceToken(leftSide, leftEnd)) {
        --leftEnd;
      }
    }

    int rightStart = diffBlock.rightStart();
    int rightEnd = diffBlock.rightEnd();
    if (!smart || trimStart) {
      while (rightStart <= rightEnd && isWhitespaceToken(seq.rightTokens(), rightStart)) {
        ++rightStart;
      }
    }

    if (!smart || trimEnd) {
      while (rightEnd >= rightStart && isWhitespaceToken(seq.rightTokens(), rightEnd)) {
        --rightEnd;
      }
    }

    if (leftStart <= leftEnd || rightStart <= rightEnd) {
      return leftStart == diffBlock.leftStart() && leftEnd == diffBlock.leftEnd() && rightStart == diffBlock.rightStart() && rightEnd == diffBlock.rightEnd() ? diffBlock : new DiffBlock(diffBlock.type(), leftStart, leftEnd, rightStart, rightEnd);
    } else {
      return null;
    }
  }

  /**
   * Tests the text from the token's line start up to the token's offset.
   */
  private static boolean isPrecededByWhitespace(int token, TokenSide side) {
    int offset = side.startOf(token);
    int column = columnOfLineStart(token, side);

    return Whitespace.isWhitespace(side.text().substring(offset - column, offset));
  }

  /**
   * Looks at the token at end, or at start when the range is empty. An offset at the text end or
   * on a line-ending character counts as yes. Otherwise the characters after that offset are
   * scanned: a line ending or the text end gives true, any other non-whitespace character gives
   * false.
   */
  private static boolean containsEolAfter(int start, int end, TokenSide side) {
    int offset = side.startOf(end < start ? start : end);
    String text = side.text();
    if (offset < text.length() && !DiffSequence.isEolChar(text.charAt(offset))) {
      for (int index = offset + 1; index < text.length(); ++index) {
        char ch = text.charAt(index);
        if (DiffSequence.isEolChar(ch)) {
          return true;
        }
        if (!Whitespace.isWhitespace(ch)) {
          return false;
        }
      }

      return true;
    } else {
      return true;
    }
  }

  private static boolean containsEolIfEnabled(int start, int end, boolean enabled, TokenSide side) {
    return !enabled ? false : containsEolInRange(start, end, side);
  }

  /**
   * Scans the half-open character range start..end-1 for a line-ending character.
   */
  private static boolean containsEolInRange(int start, int end, TokenSide side) {
    if (start > end) {
      return false;
    } else {
      String text = side.text();

      for (int index = start; index < end; ++index) {
        if (CharClasses.isLineEnding(text.charAt(index))) {
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Lines without an ending are ignored; the first ending seen sets the type, and any later
   * different ending returns MIXED at once.
   */
  private static LineEndingType detectLineEndingStyle(String[] lines) {
    LineEndingType result = LineEndingType.NONE;
    int count = lines.length;

    for (int index = 0; index < count; ++index) {
      String line = lines[index];
      LineEndingType type = LineEndingDetector.detect(line);
      if (type != LineEndingType.NONE) {
        if (result != LineEndingType.NONE && result != type) {
          return LineEndingType.MIXED;
        }

        result = type;
      }
    }

    return result;
  }

  /**
   * Measures the window centred on the gap between the last preceding block and the first
   * following block. It sums the identical (unblocked) elements and the normal tokens of the
   * blocks that fall within neighbourhoodSize elements of the gap's midpoint. The result is true
   * when, on either side, the identical count is below identicalThreshold while the normal count
   * exceeds differentThreshold, and false when no identical element was found on either side.
   */
  private static boolean isSmallIdenticalNeighbourhood(List preceding, List following, int leftCount, int rightCount, int identicalThreshold, int differentThreshold, int neighbourhoodSize) {
    int leftIdentical = 0;
    int rightIdentical = 0;
    int leftNormal = 0;
    int rightNormal = 0;
    // The sum of the gap's first and last element; for example, with the previous block ending at
    // 9 and the next starting at 15, the sum is 10 + 14 = 24, so the midpoint is 12 and a size of
    // 3 gives bounds 9 and 15.
    int leftSum = (preceding.size() > 0 ? ((DiffBlock) preceding.get(preceding.size() - 1)).leftEnd() + 1 : 0) + (following.size() > 0 ? ((DiffBlock) following.get(0)).leftStart() - 1 : leftCount - 1);
    int rightSum = (preceding.size() > 0 ? ((DiffBlock) preceding.get(preceding.size() - 1)).rightEnd() + 1 : 0) + (following.size() > 0 ? ((DiffBlock) following.get(0)).rightStart() - 1 : rightCount - 1);
    int leftLower = leftSum / 2 - neighbourhoodSize;
    // Rounds the midpoint up for odd sums, so a sum of 23 gives a lower bound of 11 - size and an
    // upper bound of 12 + size.
    int leftUpper = (leftSum % 2 == 0 ? leftSum / 2 : leftSum / 2 + 1) + neighbourhoodSize;
    int rightLower = rightSum / 2 - neighbourhoodSize;
    int rightUpper = (rightSum % 2 == 0 ? rightSum / 2 : rightSum / 2 + 1) + neighbourhoodSize;

    int index;
    for (index = preceding.size() - 1; index >= 0; --index) {
      DiffBlock block = (DiffBlock) preceding.get(index);
      if (index < preceding.size() - 1) {
        DiffBlock next = (DiffBlock) preceding.get(index + 1);
        // The identical stretch between two preceding blocks is clipped at the lower bound.
        leftIdentical += next.leftStart() - Math.max(block.leftEnd() + 1, leftLower);
        rightIdentical += next.rightStart() - Math.max(block.rightEnd() + 1, rightLower);
      }

      // Blocks that end before the window are not counted, and blocks that reach the window's
      // lower edge end the walk after being counted.
      if (block.leftEnd() < leftLower || block.rightEnd() < rightLower) {
        break;
      }

      leftNormal += block.leftNormalCount();
      rightNormal += block.rightNormalCount();
      if (block.leftStart() <= leftLower || block.rightStart() <= rightLower) {
        break;
      }
    }

    // Edge gaps count only when the adjacent block has normal tokens on both sides, while a list
    // with no blocks counts every element as identical.
    if (preceding.isEmpty()) {
      if (following.isEmpty()) {
        leftIdentical += leftCount;
        rightIdentical += rightCount;
      } else {
        DiffBlock firstFollowing = (DiffBlock) following.get(0);
        if (firstFollowing.leftNormalCount() > 0 && firstFollowing.rightNormalCount() > 0) {
          leftIdentical += firstFollowing.leftStart() - 1 + 1;
          rightIdentical += firstFollowing.rightStart() - 1 + 1;
        }
      }
    } else if (following.isEmpty()) {
      DiffBlock lastPreceding = (DiffBlock) preceding.get(preceding.size() - 1);
      if (lastPreceding.leftNormalCount() > 0 && lastPreceding.rightNormalCount() > 0) {
        leftIdentical += leftCount - lastPreceding.leftEnd() - 1;
        rightIdentical += rightCount - lastPreceding.rightEnd() - 1;
      }
    } else {
      DiffBlock lastPreceding = (DiffBlock) preceding.get(preceding.size() - 1);
      DiffBlock firstFollowing = (DiffBlock) following.get(0);
      // The central gap holds the elements strictly between the two blocks; with ends 9 and 15
      // that is 10..14, five elements.
      leftIdentical += firstFollowing.leftStart() - 1 - lastPreceding.leftEnd() - 1 + 1;
      rightIdentical += firstFollowing.rightStart() - 1 - lastPreceding.rightEnd() - 1 + 1;
    }

    for (index = 0; index < following.size(); ++index) {
      DiffBlock block = (DiffBlock) following.get(index);
      if (index > 0) {
        DiffBlock previous = (DiffBlock) following.get(index - 1);
        // Mirrors the backward walk, clipping each gap at the upper bound and stopping at blocks
        // that start after it or reach it.
        leftIdentical += Math.min(block.leftStart() - 1, leftUpper) - previous.leftEnd();
        rightIdentical += Math.min(block.rightStart() - 1, rightUpper) - previous.rightEnd();
      }

      if (block.leftStart() > leftUpper || block.rightStart() > rightUpper) {
        break;
      }

      leftNormal += block.leftNormalCount();
      rightNormal += block.rightNormalCount();
      if (block.leftEnd() >= leftUpper || block.rightEnd() >= rightUpper) {
        break;
      }
    }

    Check.check(leftIdentical >= 0 && rightIdentical >= 0);
    if (leftIdentical == 0 && rightIdentical == 0) {
      return false;
    } else {
      return leftIdentical < identicalThreshold && leftNormal > differentThreshold || rightIdentical < identicalThreshold && rightNormal > differentThreshold;
    }
  }

  /**
   * Records one change as per-line entries in lineRanges and returns the link that owns them.
   * start and end are character offsets, with end exclusive. Each entry covers the columns of one
   * line, so a range that crosses a line break yields one entry per line.
   */
  private static RangeLink buildChangeRange(List[] lineRanges, int start, int end, boolean hasEol, LineLocator locator) {
    RangeLink link = new RangeLink();
    if (start >= end) {
      locator.locate(start);
      int line = locator.line;
      int column = locator.column;
      // An empty range sitting at column 0 right after a line break is anchored at the end of the
      // previous line instead. At the very end of the text this is done only when the line would
      // index past the last list.
      if (locator.column == 0 && line > 0 && locator.afterLineBreak && (!locator.atEnd || line == lineRanges.length)) {
        --line;
        column = locator.previousLineEnd;
      }

      RangeEntry entry = link.createEntry(column, column, line, hasEol);
      lineRanges[line].add(entry);
    } else {
      int currentLine = -1;
      int rangeStart = -1;
      int rangeEnd = -1;

      for (int offset = start; offset < end; ++offset) {
        locator.locate(offset);
        int line = locator.line;
        int column = locator.column;
        if (currentLine == -1) {
          currentLine = line;
          rangeStart = column;
          rangeEnd = column;
        }

        if (currentLine != -1 && currentLine != line) {
          // The line changed, so the piece for the previous line is closed with an exclusive end
          // column.
          lineRanges[currentLine].add(link.createEntry(rangeStart, rangeEnd + 1, currentLine, hasEol));
          currentLine = line;
          rangeStart = column;
        }

        rangeEnd = column;
      }

      // Flushes the piece for the last line touched.
      if (currentLine != -1) {
        lineRanges[currentLine].add(link.createEntry(rangeStart, rangeEnd + 1, currentLine, hasEol));
      }
    }

    return link;
  }

  @NotNull
  private static List[] newListArray(int cap) {
    ArrayList[] lists = new ArrayList[cap];

    for (int index = 0; index < lists.length; ++index) {
      lists[index] = new ArrayList();
    }

    return lists;
  }

  /**
   * Each entry must report the index of the line list that holds it; a mismatch fails the check.
   */
  private static void verifyListIndices(List[] lineRanges) {
    for (int index = 0; index < lineRanges.length; ++index) {
      Iterator iterator = lineRanges[index].iterator();

      while (iterator.hasNext()) {
        RangeEntry entry = (RangeEntry) iterator.next();
        Check.check(entry.listIndex() == index);
      }
    }

  }
}
