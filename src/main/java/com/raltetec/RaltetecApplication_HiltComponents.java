package com.raltetec;

import androidx.hilt.lifecycle.ViewModelFactoryModules;

import com.raltetec.app.MainActivity_GeneratedInjector;
import com.raltetec.app.RegistrationActivity_GeneratedInjector;
import com.raltetec.app.WelcomeFragment_GeneratedInjector;
import com.raltetec.config.RaltetecCalendarOverviewFragment_GeneratedInjector;
import com.raltetec.config.RaltetecCalendarSettingsFragment_GeneratedInjector;
import com.raltetec.config.RaltetecFragment_GeneratedInjector;
import com.raltetec.config.RaltetecScheduleFragment_GeneratedInjector;
import com.raltetec.config.RaltetecSettingsFragment_GeneratedInjector;
import com.raltetec.login.LoginActivity_GeneratedInjector;
import com.raltetec.login.LoginFragment_GeneratedInjector;
import com.raltetec.login.SignupFragment_GeneratedInjector;
import com.alvolia.di.ApiModule;
import com.alvolia.di.ApplicationModule;
import com.alvolia.provisioning.ProvisioningActivity_GeneratedInjector;
import com.alvolia.provisioning.ProvisioningViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

/**
 * Hilt components of the application.
 */
public final class RaltetecApplication_HiltComponents {
  /**
   * Holder for the component types only; it is never instantiated.
   */
  private RaltetecApplication_HiltComponents() {
  }

  /**
   * Each builder module declares one subcomponent and binds its Builder to Hilt's generic builder
   * interface. The component whose module list names the builder module becomes that
   * subcomponent's parent. Here the parent is FragmentC, so views created with a fragment get
   * fragment-level bindings.
   */
  @Module(
      subcomponents = RaltetecApplication_HiltComponents.ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(
        RaltetecApplication_HiltComponents.ViewWithFragmentC.Builder builder);
  }

  @Module(
      subcomponents = RaltetecApplication_HiltComponents.FragmentC.class
  )
  interface FragmentCBuilderModule {
    /**
     * Listed in ActivityC, which makes every FragmentC a child of an activity component.
     */
    @Binds
    FragmentComponentBuilder bind(RaltetecApplication_HiltComponents.FragmentC.Builder builder);
  }

  @Module(
      subcomponents = RaltetecApplication_HiltComponents.ViewC.class
  )
  interface ViewCBuilderModule {
    /**
     * Listed in ActivityC, so ViewC sees activity bindings but no fragment bindings.
     */
    @Binds
    ViewComponentBuilder bind(RaltetecApplication_HiltComponents.ViewC.Builder builder);
  }

  @Module(
      subcomponents = RaltetecApplication_HiltComponents.ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    /**
     * Listed in ActivityRetainedC, which lets view models outlive a single activity instance.
     */
    @Binds
    ViewModelComponentBuilder bind(RaltetecApplication_HiltComponents.ViewModelC.Builder builder);
  }

  @Module(
      subcomponents = RaltetecApplication_HiltComponents.ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(RaltetecApplication_HiltComponents.ActivityC.Builder builder);
  }

  @Module(
      subcomponents = RaltetecApplication_HiltComponents.ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    /**
     * Listed in SingletonC; this is the only way down to activity-level components.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(
        RaltetecApplication_HiltComponents.ActivityRetainedC.Builder builder);
  }

  @Module(
      subcomponents = RaltetecApplication_HiltComponents.ServiceC.class
  )
  interface ServiceCBuilderModule {
    /**
     * Also listed in SingletonC, so services see only application-wide bindings.
     */
    @Binds
    ServiceComponentBuilder bind(RaltetecApplication_HiltComponents.ServiceC.Builder builder);
  }

  @Component(
      modules = {
          ApiModule.class,
          ApplicationContextModule.class,
          ApplicationModule.class,
          RaltetecApplication_HiltComponents.ActivityRetainedCBuilderModule.class,
          RaltetecApplication_HiltComponents.ServiceCBuilderModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements RaltetecApplication_GeneratedInjector,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Holds ProvisioningViewModel's KeyModule, while the matching BindsModule sits in ViewModelC.
   * Both halves are needed for HiltViewModelFactory to build that view model, so they move
   * together.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          RaltetecApplication_HiltComponents.ActivityCBuilderModule.class,
          RaltetecApplication_HiltComponents.ViewModelCBuilderModule.class,
          ProvisioningViewModel_HiltModules.KeyModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * No modules are installed, so a service receives only what SingletonC provides.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * An activity can be injected only if its GeneratedInjector interface is listed here. A new
   * injected activity must be added to this list, or injection fails at runtime. FragmentC and
   * ViewC are children of this component.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          RaltetecApplication_HiltComponents.FragmentCBuilderModule.class,
          RaltetecApplication_HiltComponents.ViewCBuilderModule.class,
          ViewModelFactoryModules.ActivityModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      RegistrationActivity_GeneratedInjector,
      LoginActivity_GeneratedInjector,
      ProvisioningActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * The same rule applies to fragments: each injected fragment needs its GeneratedInjector
   * interface listed here. ViewWithFragmentC is the only child.
   */
  @Subcomponent(
      modules = {
          RaltetecApplication_HiltComponents.ViewWithFragmentCBuilderModule.class,
          ViewModelFactoryModules.FragmentModule.class
      }
  )
  public abstract static class FragmentC implements WelcomeFragment_GeneratedInjector,
      RaltetecCalendarOverviewFragment_GeneratedInjector,
      RaltetecCalendarSettingsFragment_GeneratedInjector,
      RaltetecFragment_GeneratedInjector,
      RaltetecScheduleFragment_GeneratedInjector,
      RaltetecSettingsFragment_GeneratedInjector,
      LoginFragment_GeneratedInjector,
      SignupFragment_GeneratedInjector,
      FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Child of ActivityC for views attached without a fragment; no modules are installed.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Child of FragmentC, so these views can reach both fragment and activity bindings.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * One instance is built per view model, through ViewModelCBuilderModule in ActivityRetainedC.
   * BindsModule supplies ProvisioningViewModel to the factory map.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          ProvisioningViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }
}
