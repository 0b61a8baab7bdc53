package com.velronia.commons.ant;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;

import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public final class AntRunner {

  /**
   * Parses the given build file and runs the given target, or its default target if none is given.
   */
  public static void runBuild(String buildFileName, BuildListener listener, String targetName) throws VelroniaException {
    Project p = null;
    
    p = new Project();
    
    // Check if a build file by the given name exists.
    File buildFile;
    if( (buildFile = new File(buildFileName)).exists() == false ) {
      throw new VelroniaException("Build file " + buildFileName + " not found");
    }

    // ant.file is set as a user property before parsing, so the build file can refer to its own
    // location.
    p.setUserProperty("ant.file", buildFile.getAbsolutePath());

    if (listener != null) {
      p.addBuildListener(listener);
    }

    // init must run before parsing because it loads Ant's default task and type definitions.
    p.init();

    ProjectHelper helper = ProjectHelper.getProjectHelper();
    p.addReference("ant.projectHelper", helper);
    helper.parse(p, buildFile);
    
    // A null target falls back to the default target that parsing read from the build file.
    p.executeTarget(targetName != null ? targetName : p.getDefaultTarget());
  }
  
}
