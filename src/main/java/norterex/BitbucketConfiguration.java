/*
 * Sorts a collection of Bitbucket comments into two per-commit structures for the hosting
 * configuration. buildBranchMap gathers branch comments into row lists keyed by entry type, and
 * buildStructure builds a CommentCache of inline comment trees. In both, each comment's label is
 * looked up in the labels map by the comment's target path. buildStructure works in two passes:
 * first it makes a node for every inline comment and files the root comments, then it attaches
 * replies to their parents. Because of this, a reply may come before its parent in the input.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class BitbucketConfiguration extends HostingConfiguration {

    public BitbucketConfiguration(@NotNull BitbucketRepo repository, @NotNull RepositoryRef ref, @NotNull RemoteSettings settings) {
        super(repository, ref, settings);
    }

    @Override
    protected Map buildBranchMap(@NotNull Collection comments, Map labels, @NotNull RemoteSettings settings) {
        Map<EntryType, List<CommentRow>> branchComments = new HashMap<>();
        for (BitbucketComment r : (Collection<BitbucketComment>) comments) {
            if (r instanceof BitbucketBranchComment) {
                // The list is created the first time an entry type appears, so entry types with no
                // branch comments get no key in the result.
                List<CommentRow> rows = branchComments.computeIfAbsent(r.getEntryType(), l -> new ArrayList<>());
                // Every branch name must have an entry in labels, or Check.notNull fails.
                rows.add(new CommentRow(r, Check.notNull((String) labels.get(r.getTargetPath())), settings));
                // The list is sorted again after every add, so it is in ROW_ORDER after each step;
                // for example, three comments of one type cause three sorts.
                rows.sort(RowComparators.ROW_ORDER);
            }
        }
        return branchComments;
    }

    @Override
    protected CommentCache buildStructure(@NotNull Collection comments, Map labels,
                                          @NotNull RepositoryKey repositoryKey, @NotNull ActionCallback callback,
                                          @NotNull RemoteSettings settings) {
        CommentCache result = new CommentCache();
        // Holds the node for every inline comment, not just roots, so the second pass can find
        // both a reply's node and its parent's node.
        Map<BitbucketComment, CommentNode> commentNodeMap = new HashMap<>();
        List<BitbucketInlineComment> replies = new ArrayList<>();

        for (BitbucketComment r : (Collection<BitbucketComment>) comments) {
            // Branch comments and any other non-inline kinds are left out of this tree.
            if (!(r instanceof BitbucketInlineComment)) {
                continue;
            }

            BitbucketInlineComment inlineComment = (BitbucketInlineComment) r;
            EntryType commit = inlineComment.getEntryType();

            String label = Check.notNull((String) labels.get(r.getTargetPath()));
            CommentNode node = new CommentNode(inlineComment, label, settings);
            commentNodeMap.put(r, node);

            // A comment with no parent is a root and is filed under its entry type and position
            // key. Replies are put aside until every node exists.
            if (r.getParent() == null) {
                result.add(commit, inlineComment.getPosition().getKey(), node);
            } else {
                replies.add((BitbucketInlineComment) r);
            }
        }

        // replies are attached in line order
        List<BitbucketInlineComment> repliesByLine = ListSorter.sorted(replies,
                (Comparator<BitbucketInlineComment>) (left, right) -> IntCompare.compare(left.getLine(), right.getLine()));

        // By this point each inline comment has a node, so the parent lookup succeeds whatever the
        // input order was, as long as the parent is an inline comment in the same collection.
        for (BitbucketInlineComment reply : repliesByLine) {
            BitbucketComment parent = Check.notNull(reply.getParent());

            CommentNode replyNode = Check.notNull(commentNodeMap.get(reply));
            // Replies are reached only through their parent's node and are never added to the
            // cache directly.
            Check.notNull(commentNodeMap.get(parent)).addChild(replyNode);
        }

        return result;
    }
}
