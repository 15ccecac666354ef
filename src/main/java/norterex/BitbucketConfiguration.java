package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the comment structures for one Bitbucket repository from its fetched comments.
 */
public class BitbucketConfiguration extends HostingConfiguration {

    public BitbucketConfiguration(@NotNull BitbucketRepo entry, @NotNull RepositoryRef ref, @NotNull RemoteSettings settings) {
        super(entry, ref, settings);
    }

    @Override
    protected Map buildBranchMap(@NotNull Collection comments, Map fastMatcher, @NotNull RemoteSettings context) {
        Map<EntryType, List<CommentRow>> branchComments = new HashMap<>();
        for (BitbucketComment r : (Collection<BitbucketComment>) comments) {
            if (r instanceof BitbucketBranchComment) {
                List<CommentRow> rows = branchComments.computeIfAbsent(r.getEntryType(), l -> new ArrayList<>());
                // Every branch name must have an entry in fastMatcher, or Check.notNull fails.
                rows.add(new CommentRow(r, Check.notNull((String) fastMatcher.get(r.getBranchName())), context));
                // Sorting after each add keeps the list ordered; the cost grows with the size of
                // each group.
                rows.sort(RowComparators.ROW_ORDER);
            }
        }
        return branchComments;
    }

    @Override
    protected CommentCache buildStructure(@NotNull Collection c, Map fastMatcher,
                                          @NotNull RepositoryKey source, @NotNull ActionCallback options,
                                          @NotNull RemoteSettings context) {
        CommentCache result = new CommentCache();
        Map<BitbucketComment, CommentNode> commentNodeMap = new HashMap<>();
        List<BitbucketInlineComment> threadRoots = new ArrayList<>();

        for (BitbucketComment r : (Collection<BitbucketComment>) c) {
            if (!(r instanceof BitbucketInlineComment)) {
                continue;
            }

            BitbucketInlineComment tc = (BitbucketInlineComment) r;
            EntryType fileCoord = tc.getEntryType();

            String wrapped = Check.notNull((String) fastMatcher.get(r.getBranchName()));
            CommentNode cn = new CommentNode(tc, wrapped, context);
            // Every inline comment is registered first so a reply can find its parent regardless
            // of input order.
            commentNodeMap.put(r, cn);

            if (r.getParent() == null) {
                result.add(fileCoord, tc.getPosition().getKey(), cn);
            } else {
                threadRoots.add((BitbucketInlineComment) r);
            }
        }

        // replies are attached in line order
        List<BitbucketInlineComment> comments = ListSorter.sorted(threadRoots,
                (Comparator<BitbucketInlineComment>) (left, right) -> IntCompare.compare(left.getLine(), right.getLine()));

        // A reply whose parent is not an inline comment in this collection has no node, and
        // Check.notNull fails.
        for (BitbucketInlineComment n : comments) {
            BitbucketComment parent = Check.notNull(n.getParent());

            CommentNode wn = Check.notNull(commentNodeMap.get(n));
            Check.notNull(commentNodeMap.get(parent)).addChild(wn);
        }

        return result;
    }
}
