// Stand-in for the Confluence Java API: people (the plugins call none of its members).
package com.atlassian.confluence.api.service.people;

public interface PersonService {
}
