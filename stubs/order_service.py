"""Stand-in for the service under test: a small order service on SNS and SQS.

It creates the topics of example/orders.yaml and its own queue subscribed to the request topics,
and the reply topic with the reply queue subscribed to it. For each order it publishes a reply
computed from the order, carrying the order's correlation id as a message attribute. Cancellations
are taken and get no reply. boto3 reaches moto_server through AWS_ENDPOINT_URL.
"""
import json
import signal
import sys

import boto3

sns = boto3.client("sns")
sqs = boto3.client("sqs")


def queue_subscribed_to(queue_name, *topic_names):
    queue_url = sqs.create_queue(QueueName=queue_name)["QueueUrl"]
    queue_arn = sqs.get_queue_attributes(QueueUrl=queue_url, AttributeNames=["QueueArn"])["Attributes"]["QueueArn"]
    topics = {}
    for name in topic_names:
        topics[name] = sns.create_topic(Name=name)["TopicArn"]
        sns.subscribe(TopicArn=topics[name], Protocol="sqs", Endpoint=queue_arn)
    return queue_url, topics


def reply_to(order):
    return {
        "orderId": order["orderId"],
        "status": "ACCEPTED" if order["quantity"] <= 50 else "REJECTED",
        "quantity": order["quantity"],
    }


def main():
    inbox, requests = queue_subscribed_to("order-service-inbox", "orders", "order-cancellations")
    _, replies = queue_subscribed_to("order-replies", "order-replies")
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("order service ready", flush=True)
    while True:
        for message in sqs.receive_message(QueueUrl=inbox, WaitTimeSeconds=1, MaxNumberOfMessages=10).get("Messages", []):
            notification = json.loads(message["Body"])
            if notification["TopicArn"] == requests["orders"]:
                correlation_id = notification.get("MessageAttributes", {}).get("correlationId", {}).get("Value", "")
                sns.publish(
                    TopicArn=replies["order-replies"],
                    Message=json.dumps(reply_to(json.loads(notification["Message"]))),
                    MessageAttributes={"correlationId": {"DataType": "String", "StringValue": correlation_id}},
                )
            print("handled", notification["TopicArn"], flush=True)
            sqs.delete_message(QueueUrl=inbox, ReceiptHandle=message["ReceiptHandle"])


if __name__ == "__main__":
    main()
