// Stand-in for the Atlassian Soy renderer: renders Closure templates of web resources.
package com.atlassian.soy.renderer;

public interface SoyTemplateRenderer {
}
