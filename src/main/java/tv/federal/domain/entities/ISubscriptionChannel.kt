/*
 * A subscription channel type that adds nothing to the channel contract.
 */
package tv.federal.domain.entities

interface ISubscriptionChannel : IChannel
