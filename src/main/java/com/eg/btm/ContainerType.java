package com.eg.btm;

/**
 * Kind of container the JVM runs in, classified from /proc/self/cgroup.
 */
public enum ContainerType {
	NONE, DOCKER, DOCKER_K8, CRIO, CRIO_K8, AWS_ECS, AWS_K8;

	private static final String CGROUP_ID_COMMAND = "cat /proc/self/cgroup | grep -o -e \"[0-9a-f]\\{64\\}\" | head -n 1";

	/** Shell command printing the container id, null when not in a container. */
	public String getContainerIdCommand() {
		return this == NONE ? null : CGROUP_ID_COMMAND;
	}

	public boolean isDocker() {
		return this == DOCKER || this == DOCKER_K8;
	}

	public boolean isCrio() {
		return this == CRIO || this == CRIO_K8;
	}

	public boolean isKubernetes() {
		return this == DOCKER_K8 || this == CRIO_K8 || this == AWS_K8;
	}
}
