/*
 * Implements the Git-Flow store for a repository's settings: it saves the config through
 * GitFlowConfig.save, checks a branch by resolving its ref, and creates branches with JGit.
 */
package norterex;

import org.eclipse.jgit.api.CreateBranchCommand.SetupUpstreamMode;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.jetbrains.annotations.NotNull;

/**
 * The GitFlowStore of an open repository.
 */
public final class GitFlowRepoAdapter implements GitFlowStore {
  private final RepoSettings repository;

  public GitFlowRepoAdapter(@NotNull RepoSettings repository) {
    this.repository = repository;
  }

  @Override
  public void save(@NotNull GitFlowConfig config) throws ScanException {
    GitFlowConfig.save(config, repository.getRepository(), repository.getContext());
  }

  @Override
  public boolean hasBranch(@NotNull String branchName) {
    // The branch exists when its ref resolves to something other than null.
    return new RepoHeadState(repository.getRepository()).resolve(BranchRef.create(branchName)) != null;
  }

  @Override
  public void createBranch(@NotNull String branchName, @NotNull String startBranchName) throws ScanException {
    try {
      // The start point is the full ref name of the start branch, and NOTRACK sets no upstream.
      // Any JGit API error is rethrown as a ScanException.
      Git.wrap(repository.getRepository().repository).branchCreate()
        .setName(branchName)
        .setStartPoint(BranchRef.create(startBranchName).getFullName())
        .setUpstreamMode(SetupUpstreamMode.NOTRACK)
        .call();
    }
    catch (GitAPIException e) {
      throw new ScanException(e);
    }
  }
}
