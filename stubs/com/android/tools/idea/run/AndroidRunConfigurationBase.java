// Stand-in for the host IDE's Android run configuration base: deploy target, device launch and the executor-based run state.
package com.android.tools.idea.run;

import com.android.tools.idea.execution.common.AndroidConfigurationExecutor;
import com.android.tools.idea.execution.common.AndroidConfigurationExecutorRunProfileState;
import com.android.tools.idea.execution.common.stats.RunStats;
import com.android.tools.idea.projectsystem.AndroidModuleSystem;
import com.android.tools.idea.projectsystem.ProjectSystemUtil;
import com.android.tools.idea.run.editor.DeployTarget;
import com.android.tools.idea.run.editor.DeployTargetContext;
import com.android.tools.idea.run.editor.DeployTargetProvider;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ModuleBasedConfiguration;
import com.intellij.execution.configurations.ModuleBasedConfigurationOptions;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.android.facet.AndroidFacet;

public abstract class AndroidRunConfigurationBase extends ModuleBasedConfiguration<AndroidRunConfigurationModule, ModuleBasedConfigurationOptions> {
  private final DeployTargetContext myDeployTargetContext = new DeployTargetContext();
  private final boolean myAndroidTests;

  public AndroidRunConfigurationBase(Project project, ConfigurationFactory factory, String name, boolean androidTests) {
    super(name, new AndroidRunConfigurationModule(project), factory);
    myAndroidTests = androidTests;
  }

  public DeployTargetContext getDeployTargetContext() { return myDeployTargetContext; }

  public DeployTarget getDeployTarget() {
    List<DeployTargetProvider> providers = getApplicableDeployTargetProviders();
    return providers.isEmpty() ? null : providers.get(0).getDeployTarget(getProject());
  }

  public abstract Pair<Boolean, String> supportsRunningLibraryProjects(AndroidFacet facet);

  public abstract List<ValidationError> checkConfiguration(AndroidFacet facet);

  public abstract List<DeployTargetProvider> getApplicableDeployTargetProviders();

  public abstract AndroidConfigurationExecutor getExecutor(ExecutionEnvironment env, AndroidFacet facet, DeviceFutures deviceFutures);

  public void validateBeforeRun(Executor executor, DataContext dataContext) throws ExecutionException {
    Module module = getConfigurationModule().getModule();
    AndroidFacet facet = module == null ? null : AndroidFacet.getInstance(module);
    if (facet == null) throw new ExecutionException("No Android module selected for " + getName());
    List<String> problems = new ArrayList<>();
    for (ValidationError error : checkConfiguration(facet)) problems.add(error.getMessage());
    boolean library = ProjectSystemUtil.getProjectSystem(getProject()).getModuleSystem(module).getType() == AndroidModuleSystem.Type.TYPE_LIBRARY;
    Pair<Boolean, String> runsLibraries = supportsRunningLibraryProjects(facet);
    if (!myAndroidTests && library && !runsLibraries.getFirst()) problems.add(runsLibraries.getSecond());
    if (!problems.isEmpty()) throw new ExecutionException(String.join("\n", problems));
  }

  @Override
  public RunProfileState getState(Executor executor, ExecutionEnvironment env) throws ExecutionException {
    return doGetState(executor, env, RunStats.from(env));
  }

  protected RunProfileState doGetState(Executor executor, ExecutionEnvironment env, RunStats stats) throws ExecutionException {
    validateBeforeRun(executor, env.getDataContext());
    Module module = getConfigurationModule().getModule();
    AndroidFacet facet = AndroidFacet.getInstance(module);
    DeployTarget target = getDeployTarget();
    if (target == null) throw new ExecutionException("Deployment target not found");
    DeviceFutures devices = target.launchDevices(getProject());
    env.putCopyableUserData(DeviceFutures.KEY, devices);
    env.putUserData(RunStats.KEY, stats);
    for (AndroidConfigurationExecutor.Provider provider : AndroidConfigurationExecutor.Provider.EP_NAME.getExtensionList()) {
      AndroidConfigurationExecutor configurationExecutor = provider.createAndroidConfigurationExecutor(env);
      if (configurationExecutor != null) return new AndroidConfigurationExecutorRunProfileState(configurationExecutor);
    }
    return new AndroidConfigurationExecutorRunProfileState(getExecutor(env, facet, devices));
  }
}
